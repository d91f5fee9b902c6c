/*
 * Runs the Database tool window's DDL actions end to end against an H2 file database in a
 * temporary folder. loadSchema creates the tables once for the class, opens one project, registers
 * a data source on that file and waits for the view. All tests then share that project and schema,
 * so a change made by one test stays visible to the others. perform drives an action as a menu
 * click would and hands each dialog to a hook that fills it in, records the previewed SQL and
 * presses OK. It then waits for background tasks and the view's reload. The assertions compare the
 * SQL text, H2's information schema read over separate JDBC connections, and the reloaded database
 * elements.
 */
package com.intellij.persistence.database.actions;

import com.intellij.ide.DataManager;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.persistence.database.view.ui.AbstractColumnDialog;
import com.intellij.persistence.database.view.ui.AddForeignKeyDialog;
import com.intellij.persistence.database.view.ui.AddIndexDialog;
import com.intellij.persistence.database.view.ui.AddTableDialog;
import com.intellij.persistence.database.view.ui.DatabasePreviewDialog;
import com.intellij.persistence.database.view.ui.SqlPreviewPanel;
import com.intellij.ui.EditorTextField;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostFixture;
import host.NotificationsManagerImpl;
import host.ProgressManagerImpl;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** The Database tool window's DDL actions, the SQL their dialogs preview, and the handler that runs it on H2 and reloads. */
class DdlActionsTest {
  private static ProjectImpl project;
  /**
   * query opens a new connection with this URL for every check, so each check sees the database as
   * the actions left it.
   */
  private static String url;
  /**
   * Set on the event thread in loadSchema, and used there again by perform and awaitView.
   */
  private static DatabaseView view;
  /** The facade's modification count when it last told its listeners. */
  private static volatile long told;

  @BeforeAll
  static void loadSchema() throws Exception {
    // A file database under a fresh temporary folder, so that every connection opened with this
    // URL, the data source's and the test's own, sees the same tables.
    url = "jdbc:h2:" + Files.createTempDirectory("db").resolve("shop");
    // The starting schema gives each test its own material. NOTE has a NOT NULL ID but no key, TAG
    // has an index and no key, and LINE references ORDERS. ONE is a view, and MEMO is kept for the
    // rename.
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
      st.execute("CREATE TABLE PERSON(ID INT PRIMARY KEY, NAME VARCHAR(40))");
      st.execute("CREATE TABLE ADDRESS(ID INT PRIMARY KEY, PERSON_ID INT, CITY VARCHAR(60))");
      st.execute("CREATE TABLE NOTE(ID INT NOT NULL, TEXT VARCHAR(10))");
      st.execute("CREATE TABLE TAG(ID INT, LABEL VARCHAR(20))");
      st.execute("CREATE INDEX TAG_LABEL ON TAG(LABEL)");
      st.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY)");
      st.execute("CREATE TABLE LINE(ID INT PRIMARY KEY, ORDER_ID INT REFERENCES ORDERS(ID))");
      st.execute("CREATE VIEW ONE AS SELECT 1 X");
      st.execute("CREATE TABLE MEMO(ID INT, BODY VARCHAR(10))");
    }
    project = HostFixture.openProject();
    // The tool window's UI is reached on the event thread; the view is the disposer of the
    // window's first content.
    SwingUtilities.invokeAndWait(() -> view = (DatabaseView)ToolWindowManager.getInstance(project).getToolWindow(DbPsiFacade.DATABASE_TOOLWINDOW_ID)
      .getContentManager().getContent(0).getDisposer());
    // The listener stores the count each time the facade notifies, so awaitView can tell whether
    // the latest change has been announced. Passing the project as parent ties the listener's
    // lifetime to the project.
    DbPsiFacade.getInstance(project).addModificationTrackerListener(facade -> told = facade.getModificationCount(), project);
    LocalDataSource ds = (LocalDataSource)DatabaseDriverManager.getInstance().getDriver("h2.embedded").createDataSource(project, null, "shop");
    ds.setUrl(url);
    ds.setUsername("sa");
    // The driver's classpath points at the H2 jar the fixture supplies, so the driver can be
    // loaded for the metadata refresh.
    ds.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
    // Metadata is loaded, and must report success, before the source is added to the manager.
    assertTrue(ds.refreshMetaData(project, null, LoaderContext.loadAll(ds)));
    DataSourceManager.getInstance(project).addDataSource(ds);
    awaitView();
  }

  @AfterAll
  static void closeProject() {
    HostFixture.close(project);
  }

  /** Lets the view catch up with the facade, which tells its listeners (the view first) 300 ms after the last change. */
  private static void awaitView() throws Exception {
    // The empty task flushes events already queued on the event thread before polling starts.
    SwingUtilities.invokeAndWait(() -> { });
    // Polls every 50 ms, at most 400 times (about 20 seconds), until the last announced count
    // equals the facade's current count. When time runs out it goes on without failing.
    for (int i = 0; i < 400 && told != DbPsiFacade.getInstance(project).getModificationCount(); i++) Thread.sleep(50);
    // Then waits on the event thread for the tree builder to be ready.
    SwingUtilities.invokeAndWait(() -> view.getTreeBuilder().getReady(view));
  }

  private static DbTableElement table(String name) {
    // orElseThrow fails if no data source is named shop, while findTable may return null, as the
    // delete test expects for LINE after dropping it.
    DbDataSourceElement shop = DbPsiFacade.getInstance(project).getDataSources().stream().filter(ds -> "shop".equals(ds.getName())).findFirst().orElseThrow();
    return shop.findTable(name, "PUBLIC", "SHOP");
  }

  private static AnActionEvent event(AnAction action, DataContext context) {
    // The event carries no input event and the UNKNOWN place.
    return AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, context);
  }

  /**
   * Selects the elements in the tree and runs the action as its menu item does (the child of that class when the id is a
   * group's), the dialogs going to the hook; then waits for the statements to run and the tree to reload.
   */
  private static void perform(String id, Class<?> child, Consumer<DialogWrapper> hook, DbElement... selection) throws Exception {
    // The hook is installed only while the action runs. finally clears it even when the action or
    // an assertion throws, so a later test is never handed a stale hook.
    DialogWrapper.setTestHook(hook);
    try {
      SwingUtilities.invokeAndWait(() -> {
        view.getTreeBuilder().select(selection, null);
        // the tree lies in no frame here: the project comes as the frame gives it, not as the one open project
        DataContext tree = DataManager.getInstance().getDataContext(view.getTreeBuilder().getTree());
        // The tree's context is wrapped so that PROJECT always answers with the test project, and
        // every other key still comes from the tree.
        DataContext context = key -> CommonDataKeys.PROJECT.is(key) ? project : tree.getData(key);
        AnAction action = ActionManager.getInstance().getAction(id);
        if (child != null) {
          // For a group, its children are built for an event in the same context, and the first
          // instance of child is taken; orElseThrow fails if the group offers none.
          action = Arrays.stream(((ActionGroup)action).getChildren(event(action, context))).filter(child::isInstance).findFirst().orElseThrow();
        }
        AnActionEvent e = event(action, context);
        // update runs first, as the menu does; the action must be enabled for the selection, or
        // the test fails with the action's text.
        action.update(e);
        assertTrue(e.getPresentation().isEnabled(), action.toString());
        action.actionPerformed(e);
      });
    }
    finally {
      DialogWrapper.setTestHook(null);
    }
    // Once the event-thread part returns, each background task is waited for, so the statements
    // have run before awaitView checks the reload.
    for (ProgressManagerImpl.BackgroundTask task : ProgressManagerImpl.getInstanceImpl().getBackgroundTasks()) task.waitFor();
    awaitView();
  }

  /** Runs what the dialog queued, as its preview does after each change. */
  private static void pump() {
    // enter blocks while the secondary loop dispatches events. The exit request is queued behind
    // everything already pending, so those events are handled before the loop returns.
    SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
    SwingUtilities.invokeLater(loop::exit);
    loop.enter();
  }

  /** The components of the class in the container, in order, leaving out SQL previews. */
  private static <T extends Component> List<T> fields(Container container, Class<T> aClass) {
    List<T> result = new ArrayList<>();
    // Depth-first in component order, so get(0) is the first match in layout order. The class
    // check comes before the SqlPreviewPanel check, so a panel is still returned when it is the
    // asked class; only its inside is skipped.
    for (Component c : container.getComponents()) {
      if (aClass.isInstance(c)) result.add(aClass.cast(c));
      else if (c instanceof Container && !(c instanceof SqlPreviewPanel)) result.addAll(fields((Container)c, aClass));
    }
    return result;
  }

  private static AbstractButton button(Container container, String text) {
    return fields(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
  }

  private static List<String> query(String sql) throws Exception {
    List<String> rows = new ArrayList<>();
    // Each row is its columns joined by single spaces, such as "AGE SMALLINT NO" from columns.
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder(rs.getString(1));
        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append(' ').append(rs.getString(i));
        rows.add(row.toString());
      }
    }
    return rows;
  }

  private static List<String> columns(String table) throws Exception {
    // The table name is pasted into the SQL text unquoted, so it has to be written as H2 stores
    // it, such as "PERSON".
    return query("SELECT COLUMN_NAME, DATA_TYPE, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + table + "' ORDER BY ORDINAL_POSITION");
  }

  private static List<String> constraints(String table) throws Exception {
    // Types are sorted by name, so ADDRESS with a foreign key added reads FOREIGN KEY, then
    // PRIMARY KEY.
    return query("SELECT CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = '" + table + "' ORDER BY CONSTRAINT_TYPE");
  }

  /** Types the column into a column dialog's name and type fields, then presses OK (or Refactor). */
  private static Consumer<DialogWrapper> column(String name, String type, List<String> sql) {
    // A null name leaves the name field as the dialog filled it, which the modify test relies on.
    // pump lets the preview rebuild before the statement is read.
    return dialog -> {
      if (name != null) fields(dialog.getContentPanel(), JTextField.class).get(0).setText(name);
      fields(dialog.getContentPanel(), EditorTextField.class).get(0).setText(type);
      pump();
      sql.add(((AbstractColumnDialog)dialog).getStatement());
      dialog.clickDefaultButton();
    };
  }

  private static Consumer<DialogWrapper> preview(List<String> sql) {
    return dialog -> {
      sql.add(((DatabasePreviewDialog)dialog).getStatement());
      dialog.clickDefaultButton();
    };
  }

  @Test
  void addTableCreatesTheTableWithItsColumnsAndShowsIt() throws Exception {
    List<String> sql = new ArrayList<>();
    // PERSON's parent is selected, so the new table is created in that schema. For each column,
    // Add appends a row that is edited in place through the cell editor. Only the first row is
    // marked primary key, and stopCellEditing commits the row before the next one.
    perform("DatabaseView.AddAction", DdlActions.AddTableAction.class, dialog -> {
      fields(dialog.getContentPanel(), JTextField.class).get(0).setText("ITEM");
      JTable rows = fields(dialog.getContentPanel(), JTable.class).get(0);
      String[][] columns = {{"ID", "INT"}, {"NAME", "VARCHAR(40)"}, {"PRICE", "DECIMAL(10,2)"}};
      for (int i = 0; i < columns.length; i++) {
        button(dialog.getContentPanel(), "Add").doClick();
        rows.editCellAt(i, 0);
        Container editor = (Container)rows.getEditorComponent();
        fields(editor, JTextField.class).get(0).setText(columns[i][0]);
        fields(editor, EditorTextField.class).get(0).setText(columns[i][1]);
        button(editor, "Primary key").setSelected(i == 0);
        rows.getCellEditor().stopCellEditing();
      }
      pump();
      sql.add(((AddTableDialog)dialog).getStatement());
      dialog.clickDefaultButton();
    }, table("PERSON").getDbParent());
    // Every column comes out NOT NULL and the table name fully qualified. H2 then reports the
    // declared types as INTEGER, CHARACTER VARYING and NUMERIC.
    assertEquals(List.of("CREATE TABLE SHOP.PUBLIC.ITEM\n(\n  ID INT PRIMARY KEY NOT NULL,\n  NAME VARCHAR(40) NOT NULL,\n  PRICE DECIMAL(10,2) NOT NULL\n);"), sql);
    assertEquals(List.of("ID INTEGER NO", "NAME CHARACTER VARYING NO", "PRICE NUMERIC NO"), columns("ITEM"));
    assertEquals(List.of("PRIMARY KEY"), constraints("ITEM"));
    assertEquals(List.of("ID", "NAME", "PRICE"), table("ITEM").getColumns().stream().map(DbElement::getName).toList());
    assertNotNull(view.getTreeBuilder().getNodeForElement(table("ITEM")));
  }

  @Test
  void addColumnAddsItToTheTable() throws Exception {
    List<String> sql = new ArrayList<>();
    perform("DatabaseView.AddAction", DdlActions.AddColumnAction.class, column("AGE", "SMALLINT", sql), table("PERSON"));
    assertEquals(List.of("ALTER TABLE SHOP.PUBLIC.PERSON ADD AGE SMALLINT NOT NULL;"), sql);
    // AGE is read as the third column, after ID and NAME.
    assertEquals("AGE SMALLINT NO", columns("PERSON").get(2));
    assertNotNull(table("PERSON").findColumn("AGE"));
  }

  @Test
  void modifyColumnChangesItsType() throws Exception {
    List<String> sql = new ArrayList<>();
    // The null name keeps TEXT's name, so only its type changes.
    perform("DatabaseView.ModifyColumn", null, column(null, "VARCHAR(100)", sql), table("NOTE").findColumn("TEXT"));
    assertEquals(List.of("ALTER TABLE SHOP.PUBLIC.NOTE ALTER COLUMN TEXT SET DATA TYPE VARCHAR(100);"), sql);
    assertEquals(List.of("100"), query("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'NOTE' AND COLUMN_NAME = 'TEXT'"));
    // The reloaded element reports the new length 100 as well.
    assertEquals(100, table("NOTE").findColumn("TEXT").getLength());
  }

  @Test
  void addIndexIndexesTheSelectedColumn() throws Exception {
    List<String> sql = new ArrayList<>();
    perform("DatabaseView.AddAction", DdlActions.AddIndexAction.class, dialog -> {
      // The dialog is accepted as it opens for the CITY column, which gives the name CITY_index
      // and a unique index, as the expected SQL shows.
      sql.add(((AddIndexDialog)dialog).getStatement());
      dialog.clickDefaultButton();
    }, table("ADDRESS").findColumn("CITY"));
    assertEquals(List.of("CREATE UNIQUE INDEX CITY_index ON SHOP.PUBLIC.ADDRESS ( CITY );"), sql);
    // The name is checked in its upper-case form, CITY_INDEX, because H2 upper-cases unquoted
    // identifiers.
    assertTrue(query("SELECT INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_NAME = 'ADDRESS'").contains("CITY_INDEX"));
  }

  @Test
  void aPrimaryKeyIsAddedAndDropped() throws Exception {
    List<String> sql = new ArrayList<>();
    // The same list records the add statement and then the drop statement, in that order.
    perform("DatabaseView.AddAction", DdlActions.AddPrimaryKeyAction.class, preview(sql), table("NOTE").findColumn("ID"));
    assertEquals(List.of("PRIMARY KEY"), constraints("NOTE"));
    assertNotNull(table("NOTE").getPrimaryKey());
    perform("DatabaseView.DropAction", DdlActions.DropPrimaryKeyAction.class, preview(sql), table("NOTE").findColumn("ID"));
    assertEquals(List.of("ALTER TABLE SHOP.PUBLIC.NOTE ADD PRIMARY KEY ( ID );", "ALTER TABLE SHOP.PUBLIC.NOTE DROP PRIMARY KEY;"), sql);
    assertEquals(List.of(), constraints("NOTE"));
  }

  @Test
  void aForeignKeyIsAddedAndDropped() throws Exception {
    List<String> sql = new ArrayList<>();
    perform("DatabaseView.AddAction", DdlActions.AddForeignKeyAction.class, dialog -> {
      // The first editor field takes the referenced table. After pump the statement refers to
      // PERSON's ID, as the expected SQL shows.
      fields(dialog.getContentPanel(), EditorTextField.class).get(0).setText("PERSON");
      pump();
      sql.add(((AddForeignKeyDialog)dialog).getStatement());
      dialog.clickDefaultButton();
    }, table("ADDRESS").findColumn("PERSON_ID"));
    assertEquals(List.of("FOREIGN KEY", "PRIMARY KEY"), constraints("ADDRESS"));
    // The constraint's name is read from the reloaded element, because the drop statement has to
    // name it.
    String name = table("ADDRESS").getForeignKeys().get(0).getName();
    perform("DatabaseView.DropAction", DdlActions.DropForeignKeyAction.class, preview(sql), table("ADDRESS").findColumn("PERSON_ID"));
    assertEquals(List.of("ALTER TABLE SHOP.PUBLIC.ADDRESS\nADD FOREIGN KEY ( PERSON_ID ) REFERENCES PERSON ( ID );",
                         "ALTER TABLE SHOP.PUBLIC.ADDRESS DROP CONSTRAINT " + name + ";"), sql);
    assertEquals(List.of("PRIMARY KEY"), constraints("ADDRESS"));
    assertTrue(table("ADDRESS").getForeignKeys().isEmpty());
  }

  /** DeleteQueryGenerator's order: indices, then columns of the tables that stay, then tables and views, a referencing table first. */
  @Test
  void deleteDropsTheSelectionInAnOrderTheDatabaseTakes() throws Exception {
    List<String> sql = new ArrayList<>();
    List<Boolean> enabled = new ArrayList<>();
    // Records whether OK was enabled when the dialog was shown, then records the preview and
    // clicks OK.
    Consumer<DialogWrapper> hook = dialog -> {
      enabled.add(dialog.isOKActionEnabled());
      preview(sql).accept(dialog);
    };
    // a table that another one references can't be dropped alone: the preview tells why and OK is off
    String key = table("LINE").getForeignKeys().get(0).getName();
    // ORDERS alone gets the refusal with OK off, and ORDERS still exists for the second delete
    // below.
    perform("$Delete", null, hook, table("ORDERS"));
    DbElement index = table("TAG").getIndices().stream().filter(i -> i.getName().equals("TAG_LABEL")).findFirst().orElseThrow();
    // The second selection includes LINE, so the constraint goes with it. LINE is dropped before
    // ORDERS, and TAG.ID goes by ALTER TABLE, since TAG itself stays.
    perform("$Delete", null, hook, table("ORDERS"), table("ONE"), table("LINE"), index, table("TAG").findColumn("ID"));
    assertEquals(List.of("-- Can not delete table LINE, because constraint " + key + " exists on table LINE.;",
                         "DROP INDEX SHOP.PUBLIC.TAG_LABEL;\nALTER TABLE SHOP.PUBLIC.TAG DROP ID;\nDROP TABLE SHOP.PUBLIC.LINE;\nDROP TABLE SHOP.PUBLIC.ORDERS;\nDROP VIEW SHOP.PUBLIC.ONE;"), sql);
    assertEquals(List.of(false, true), enabled);
    assertEquals(List.of("LABEL CHARACTER VARYING YES"), columns("TAG"));
    assertEquals(List.of(), query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('ORDERS', 'LINE', 'ONE')"));
    assertNull(table("LINE"));
  }

  /** Rename's SQL path for a column (DbElementsTest renames a table). */
  @Test
  void renameColumnRenamesItInTheDatabaseAndReloadsTheTable() throws Exception {
    List<String> sql = new ArrayList<>();
    perform("RenameElement", null, dialog -> {
      ((JTextField)dialog.getPreferredFocusedComponent()).setText("CONTENT");
      pump();
      // The preview panel is found because fields returns a matching SqlPreviewPanel before it
      // would skip its inside.
      sql.add(fields(dialog.getContentPanel(), SqlPreviewPanel.class).get(0).getQuery());
      dialog.clickDefaultButton();
    }, table("MEMO").findColumn("BODY"));
    assertEquals(List.of("ALTER TABLE SHOP.PUBLIC.MEMO ALTER COLUMN BODY RENAME TO CONTENT;"), sql);
    assertEquals(List.of("ID INTEGER YES", "CONTENT CHARACTER VARYING YES"), columns("MEMO"));
    assertNotNull(table("MEMO").findColumn("CONTENT"));
  }

  @Test
  void generateDdlCopiesTheCreateStatement() throws Exception {
    // No hook is given, and the generated DDL is read back from the clipboard with an unqualified
    // table name.
    perform("DatabaseView.GenerateDDL", null, null, table("TAG"));
    String ddl = CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor);
    assertTrue(ddl.startsWith("CREATE TABLE TAG\n(\n"), ddl);
    assertTrue(ddl.contains("LABEL CHARACTER VARYING(20)"), ddl);
  }

  /** The dialog refuses an empty table name; H2 refuses a duplicate column, and the handler shows its message. */
  @Test
  void anEmptyTableNameOrADuplicateColumnGetsItsMessage() throws Exception {
    List<String> errors = new ArrayList<>();
    // OK is clicked with an empty name after one row has been added, and the dialog's error text
    // is read right after.
    perform("DatabaseView.AddAction", DdlActions.AddTableAction.class, dialog -> {
      fields(dialog.getContentPanel(), JTextField.class).get(0).setText("");
      button(dialog.getContentPanel(), "Add").doClick();
      pump();
      dialog.clickDefaultButton();
      errors.add(dialog.getErrorText());
    }, table("PERSON").getDbParent());
    assertEquals(List.of("'' is not a valid table name"), errors);

    // Cleared so that only notifications from the following action are inspected.
    NotificationsManagerImpl.getInstance().clear();
    perform("DatabaseView.AddAction", DdlActions.AddColumnAction.class, column("NAME", "INT", new ArrayList<>()), table("PERSON"));
    List<String> shown = NotificationsManagerImpl.getInstance().getNotifications().stream().map(Notification::getContent).toList();
    assertTrue(shown.stream().anyMatch(s -> s.contains("Duplicate column name \"NAME\"")), shown.toString());
    // NAME keeps its original type and position, so the refused ALTER changed nothing.
    assertEquals("NAME CHARACTER VARYING YES", columns("PERSON").get(1));
  }
}

/*
 * Creates an H2 database file in a temporary directory with four tables and an index, then
 * registers it as data source "shop" in a project kept in static fields for every test. The
 * helpers find "shop" through the facade, look up tables by catalog SHOP and schema PUBLIC, and
 * build action events whose data context holds the project and a single element. The tests reach
 * the schema through the facade's parent links, rename and remove a second data source, and use Go
 * to Symbol, Copy Reference, quick documentation, table rename and table virtual files. The rename
 * test changes NOTE to MEMO in the database itself, and the data-source test adds and removes its
 * own "copy" source, so these changes stay in the shared database and project.
 */
package com.intellij.persistence.database.psi;

import com.intellij.ide.SelectInContext;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.persistence.database.DbQualifiedNameProvider;
import com.intellij.persistence.database.editor.DatabaseElementSelectInProvider;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostActions;
import host.HostFixture;
import host.ProgressManagerImpl;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The loaded H2 schema as database elements, found, referenced, documented and renamed through the registered classes. */
class DbElementsTest {
  private static ProjectImpl project;
  private static String url;

  @BeforeAll
  static void loadSchema() throws Exception {
    // The last path segment "shop" is the H2 database name, which H2 reports as the catalog SHOP
    // that the lookups use.
    url = "jdbc:h2:" + Files.createTempDirectory("db").resolve("shop");
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
      st.execute("CREATE TABLE PERSON(ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL)");
      st.execute("CREATE TABLE ADDRESS(ID INT PRIMARY KEY, PERSON_ID INT REFERENCES PERSON(ID), CITY VARCHAR(60))");
      st.execute("CREATE INDEX ADDR_CITY ON ADDRESS(CITY)");
      // The quoted table name keeps its dot and case, so "Order.Items" is one table name that
      // cannot be split on dots.
      st.execute("CREATE TABLE \"Order.Items\"(\"Id\" INT)");
      st.execute("CREATE TABLE NOTE(ID INT)");
      // This single row is the text 'Ann' that quick documentation must eventually show.
      st.execute("INSERT INTO PERSON VALUES (1, 'Ann')");
    }
    project = HostFixture.openProject();
    addDataSource("shop");
  }

  @AfterAll
  static void closeProject() {
    HostFixture.close(project);
  }

  /** An H2 data source as the Data Sources dialog makes it, added and synchronized. */
  private static LocalDataSource addDataSource(String name) {
    // The data source is built the way the dialog builds one: the embedded H2 driver, this url,
    // user sa, and the H2 jar on its classpath. It is added to the manager first, its metadata
    // must then load successfully, and updateDataSource runs last so the facade sees the loaded
    // tables.
    LocalDataSource ds = (LocalDataSource)DatabaseDriverManager.getInstance().getDriver("h2.embedded").createDataSource(project, null, name);
    ds.setUrl(url);
    ds.setUsername("sa");
    ds.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
    DataSourceManager.getInstance(project).addDataSource(ds);
    assertTrue(ds.refreshMetaData(project, null, LoaderContext.loadAll(ds)));
    DataSourceManager.getInstance(project).updateDataSource(ds);
    return ds;
  }

  private static DbDataSourceElement shop() {
    // The data source is matched by name; orElseThrow fails the caller if "shop" is not in the
    // facade.
    return DbPsiFacade.getInstance(project).getDataSources().stream().filter(ds -> "shop".equals(ds.getName())).findFirst().orElseThrow();
  }

  private static DbTableElement table(String name) {
    // Arguments are table name, then schema, then catalog, matching the parents checked in the
    // facade test.
    return shop().findTable(name, "PUBLIC", "SHOP");
  }

  private static AnActionEvent event(AnAction action, DbElement element) {
    // Map.of rejects null values, so passing a null element throws NullPointerException here
    // rather than producing an event without one.
    Map<String, Object> data = Map.of(CommonDataKeys.PROJECT.getName(), project, CommonDataKeys.PSI_ELEMENT.getName(), element);
    return AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, SimpleDataContext.getSimpleContext(data, null));
  }

  private static List<String> names(List<? extends DbElement> elements) {
    return elements.stream().map(DbElement::getName).collect(Collectors.toList());
  }

  @Test
  void theFacadeListsTheLoadedSchemaWithItsParents() {
    DbPsiFacade facade = DbPsiFacade.getInstance(project);
    assertInstanceOf(DbPsiFacadeImpl.class, facade);
    // The default manager is expected to be the first registered manager.
    assertInstanceOf(DefaultDbPsiManager.class, facade.getDbManagers().get(0));
    DbDataSourceElement ds = shop();
    assertSame(facade.getProjectElement(), ds.getDbParent());
    assertSame(ds, facade.findDataSource(ds.getUniqueId()));

    DbTableElement address = table("ADDRESS");
    DbSchemaElement schema = address.getDbParent();
    assertEquals("PUBLIC", schema.getName());
    assertEquals("SHOP", schema.getDbParent().getName());
    assertSame(ds, schema.getDbParent().getDbParent());
    assertTrue(schema.getTables().contains(address));
    assertTrue(((DbCatalogElement)schema.getDbParent()).getSchemas().contains(schema));

    assertEquals(List.of("ID", "PERSON_ID", "CITY"), names(address.getColumns()));
    assertArrayEquals(new String[]{"ID"}, address.getPrimaryKey().getColumnNames());
    assertEquals("PERSON", address.getForeignKeys().get(0).getRefTableName());
    assertEquals(List.of("ADDR_CITY"), names(address.getIndices()));
    // Each direct child must point back to the table; returning true keeps the walk going over all
    // of them.
    address.processDbChildren(child -> {
      assertSame(address, child.getDbParent(), child.toString());
      return true;
    });
  }

  @Test
  void addedRenamedAndRemovedDataSourcesReachTheFacade() throws Exception {
    // A second source over the same file; findTable with a null schema and catalog must still find
    // PERSON in it.
    LocalDataSource copy = addDataSource("copy");
    DbDataSourceElement element = DbPsiFacade.getInstance(project).findDataSource(copy.getUniqueId());
    assertNotNull(element);
    assertNotNull(element.findTable("PERSON", null, null));

    // The input dialog is replaced with one that always answers "copy 2", and the previous dialog
    // is restored in finally so other tests are unaffected.
    Messages.TestInputDialog old = Messages.setTestInputDialog(message -> "copy 2");
    try {
      AnAction rename = ActionManager.getInstance().getAction("RenameElement");
      SwingUtilities.invokeAndWait(() -> rename.actionPerformed(event(rename, element)));
    }
    finally {
      Messages.setTestInputDialog(old);
    }
    assertEquals("copy 2", copy.getName());
    // The new name must reach both the underlying data source and the element the facade returns
    // for the same unique id.
    assertEquals("copy 2", DbPsiFacade.getInstance(project).findDataSource(copy.getUniqueId()).getName());

    // The source is removed on the EDT; afterwards the facade no longer finds it and the element
    // held from before reports itself invalid.
    SwingUtilities.invokeAndWait(() -> element.getDbManager().removeDataSource(element));
    assertNull(DbPsiFacade.getInstance(project).findDataSource(copy.getUniqueId()));
    assertFalse(element.isValid());
  }

  @Test
  void goToSymbolFindsATableByAPartOfItsName() throws Exception {
    // "ddres" is a part from the middle of ADDRESS, not its start.
    List<NavigationItem> items = HostActions.GotoSymbol.findItems(project, "ddres");
    DbTableElement address = table("ADDRESS");
    assertTrue(items.contains(address), items.toString());
    // The location reads catalog.schema followed by the data source name in parentheses.
    assertEquals("SHOP.PUBLIC (shop)", address.getPresentation().getLocationString());

    // the chosen one is selected in the Database view
    SwingUtilities.invokeAndWait(() -> items.get(items.indexOf(address)).navigate(true));
    // Three empty EDT round trips let events queued by navigate run before the view's selection is
    // read.
    for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> { });
    ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(DbPsiFacade.DATABASE_TOOLWINDOW_ID);
    DatabaseView view = (DatabaseView)window.getContentManager().getContent(0).getDisposer();
    assertEquals(Set.of(address), view.getTreeBuilder().getSelectedElements(DbTableElement.class));
  }

  @Test
  void copyReferenceCopiesTheQualifiedName() throws Exception {
    AnAction action = ActionManager.getInstance().getAction("CopyReference");
    SwingUtilities.invokeAndWait(() -> action.actionPerformed(event(action, table("ADDRESS"))));
    // Copy Reference gives catalog.schema.table; the provider then resolves a name one level
    // deeper back to the same column element.
    assertEquals("SHOP.PUBLIC.ADDRESS", CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor));

    DbColumnElement city = table("ADDRESS").findColumn("CITY");
    assertEquals(city, new DbQualifiedNameProvider().qualifiedNameToElement("SHOP.PUBLIC.ADDRESS.CITY", project));
  }

  @Test
  void quickDocumentationShowsTheColumnsAndThenTheFirstRows() throws Exception {
    AbstractPopup[] shown = new AbstractPopup[1];
    // The hook records the popup the action shows, so the documentation pane can be read from it.
    AbstractPopup.setTestHook(popup -> shown[0] = (AbstractPopup)popup);
    try {
      AnAction action = ActionManager.getInstance().getAction("QuickJavaDoc");
      SwingUtilities.invokeAndWait(() -> action.actionPerformed(event(action, table("PERSON"))));
      JEditorPane pane = (JEditorPane)((com.intellij.codeInsight.documentation.DocumentationComponent)shown[0].getComponent()).getComponent();
      String[] text = new String[1];
      SwingUtilities.invokeAndWait(() -> text[0] = pane.getText());
      // The first text already has the table, a column and its primary key; the loop then rereads
      // every 200 ms, for up to 30 seconds, until the row data appears.
      assertTrue(text[0].contains("PERSON") && text[0].contains("NAME") && text[0].contains("PRIMARY"), text[0]);
      for (long end = System.currentTimeMillis() + 30000; !text[0].contains("Ann") && System.currentTimeMillis() < end; ) {
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> text[0] = pane.getText());
      }
      // the row count read through the driver process, then the rows themselves
      assertTrue(text[0].contains("First 1 rows") && text[0].contains("Ann"), text[0]);
      SwingUtilities.invokeAndWait(shown[0]::cancel);
    }
    finally {
      AbstractPopup.setTestHook(null);
    }
    String columnDoc = HostActions.QuickDoc.documentation(table("ADDRESS").findColumn("PERSON_ID"));
    assertTrue(columnDoc.contains("FOREIGN") && columnDoc.contains("REFERENCES"), columnDoc);
  }

  @Test
  void renameRenamesTheTableInTheDatabaseAndReloadsIt() throws Exception {
    // The hook types the new name, then enters a secondary loop whose exit is queued behind the
    // events already pending, so those events run and the SQL preview follows the name before the
    // default button is clicked.
    DialogWrapper.setTestHook(dialog -> {
      ((JTextField)((RenameDialog)dialog).getPreferredFocusedComponent()).setText("MEMO");
      SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
      SwingUtilities.invokeLater(loop::exit);
      loop.enter(); // the SQL preview follows the new name
      dialog.clickDefaultButton();
    });
    try {
      AnAction action = ActionManager.getInstance().getAction("RenameElement");
      SwingUtilities.invokeAndWait(() -> action.actionPerformed(event(action, table("NOTE"))));
      // Waits for every background task and then one more EDT round trip, so the rename and the
      // reload it starts are finished.
      for (ProgressManagerImpl.BackgroundTask task : ProgressManagerImpl.getInstanceImpl().getBackgroundTasks()) task.waitFor();
      SwingUtilities.invokeAndWait(() -> { });
    }
    finally {
      DialogWrapper.setTestHook(null);
    }
    // The database is queried directly through JDBC metadata, independently of the plugin's model,
    // to prove the table was renamed there.
    try (Connection c = DriverManager.getConnection(url, "sa", "");
         ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", "MEMO", null)) {
      assertTrue(rs.next(), "not renamed in the database");
    }
    assertNotNull(table("MEMO"));
    assertNull(table("NOTE"));
  }

  @Test
  void aTableFileSelectsItsTableAgain() {
    DbTableElement items = table("Order.Items");
    // The virtual file found for the table must resolve back to the same element.
    VirtualFile file = DatabaseElementVirtualFileImpl.findFile(items);
    assertEquals(items, ((DatabaseElementVirtualFileImpl)file).findElement());
    SelectInContext context = new SelectInContext() {
      public Project getProject() {
        return project;
      }

      public VirtualFile getVirtualFile() {
        return file;
      }

      public Object getSelectorInFile() {
        return null;
      }
    };
    // With only the project and file given and a null selector, the provider returns the table
    // from the file alone.
    assertEquals(items, new DatabaseElementSelectInProvider().fun(context));
  }
}

/*
 * Runs the schema compare action end to end against a real H2 file database and records the
 * migration scripts it produces. The database gets two schemas that share one identical table and
 * one changed table, plus a table only S2 has. The test registers the database as a data source,
 * waits for DbPsiFacade to tell its listeners about the new model, selects both schemas in the
 * database tree and runs DatabaseView.Compare. A DialogWrapper test hook captures each dialog's
 * title and text, and clicking Migrate Left and then Migrate Right fills the list in that order.
 */
package com.intellij.persistence.database.diff;

import com.intellij.ide.DataManager;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

/** Two schemas selected in the tree are compared, and each side's migration script names what differs. */
class DbMigrationActionTest {
  /**
   * Depth-first search of the component tree: the first match in child order wins, and a child's
   * subtree is searched before its later siblings. When text is given, the match is cast to
   * AbstractButton, so pass text only with button classes. Returns null when nothing matches.
   */
  private static <T extends Component> T find(Container container, Class<T> aClass, String text) {
    for (Component c : container.getComponents()) {
      if (aClass.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText()))) return aClass.cast(c);
      T found = c instanceof Container ? find((Container)c, aClass, text) : null;
      if (found != null) return found;
    }
    return null;
  }

  @Test
  void theMigrationScriptOfEachSideNamesTheDifferences() throws Exception {
    // A fresh temp directory on every run means the schemas below never already exist. The dialog
    // titles and scripts show this database's catalog as SHOP.
    String url = "jdbc:h2:" + Files.createTempDirectory("db").resolve("shop");
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
      st.execute("CREATE SCHEMA S1");
      st.execute("CREATE SCHEMA S2");
      // SAME is identical in both schemas, so it must appear in neither script.
      st.execute("CREATE TABLE S1.SAME(ID INT)");
      st.execute("CREATE TABLE S2.SAME(ID INT)");
      st.execute("CREATE TABLE S1.ORDERS(ID INT PRIMARY KEY, TOTAL INT)");
      // ORDERS differs in the type of TOTAL and in NOTE, which only S2 has. LINE exists only in S2
      // and holds the foreign key that decides where its statements fall in each script.
      st.execute("CREATE TABLE S2.ORDERS(ID INT PRIMARY KEY, TOTAL BIGINT, NOTE VARCHAR(20))");
      st.execute("CREATE TABLE S2.LINE(ID INT PRIMARY KEY, ORDER_ID INT, CONSTRAINT FK_LINE FOREIGN KEY(ORDER_ID) REFERENCES S2.ORDERS(ID))");
    }
    ProjectImpl project = HostFixture.openProject();
    DbPsiFacade facade = DbPsiFacade.getInstance(project);
    // A one-element array carries the view out of the EDT lambda.
    DatabaseView[] view = new DatabaseView[1];
    SwingUtilities.invokeAndWait(() -> view[0] = (DatabaseView)ToolWindowManager.getInstance(project).getToolWindow(DbPsiFacade.DATABASE_TOOLWINDOW_ID)
      .getContentManager().getContent(0).getDisposer());
    // Holds the modification count last reported to listeners; the wait below compares it with the
    // facade's current count.
    AtomicLong told = new AtomicLong();
    facade.addModificationTrackerListener(f -> told.set(f.getModificationCount()), project);
    List<String> scripts = new ArrayList<>();
    // Every dialog opened from here on is recorded as its title, a newline and the text of the
    // first text component in its content panel.
    DialogWrapper.setTestHook(dialog -> scripts.add(dialog.getTitle() + "\n" + find(dialog.getContentPanel(), JTextComponent.class, null).getText()));
    try {
      LocalDataSource ds = (LocalDataSource)DatabaseDriverManager.getInstance().getDriver("h2.embedded").createDataSource(project, null, "shop");
      ds.setUrl(url);
      ds.setUsername("sa");
      ds.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
      // Loads all metadata before the data source is added, and fails the test if loading does not
      // succeed.
      assertTrue(ds.refreshMetaData(project, null, LoaderContext.loadAll(ds)));
      DataSourceManager.getInstance(project).addDataSource(ds);
      // the facade tells its listeners, the view first, 300 ms after the last change
      for (int i = 0; i < 400 && told.get() != facade.getModificationCount(); i++) Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> {
        // Index 0 is the only data source added. Each schema is looked up by name, and orElseThrow
        // stops the test if one is absent.
        List<DbSchemaElement> schemas = facade.getDataSources().get(0).getSchemas();
        view[0].getTreeBuilder().select(new Object[]{
          schemas.stream().filter(s -> s.getName().equals("S1")).findFirst().orElseThrow(),
          schemas.stream().filter(s -> s.getName().equals("S2")).findFirst().orElseThrow()}, null);
        AnAction compare = ActionManager.getInstance().getAction("DatabaseView.Compare");
        // the tree lies in no frame here: the project comes as the frame gives it, not as the one open project
        DataContext tree = DataManager.getInstance().getDataContext(view[0].getTreeBuilder().getTree());
        // Every key except PROJECT is answered from the tree's data context, which is how the
        // action sees the two selected schemas.
        AnActionEvent event = AnActionEvent.createFromAnAction(compare, null, ActionPlaces.UNKNOWN, id -> CommonDataKeys.PROJECT.is(id) ? project : tree.getData(id));
        compare.update(event);
        // With two schemas selected, the action must be enabled before it runs.
        assertTrue(event.getPresentation().isEnabled());
        compare.actionPerformed(event);
        // Finds the compare dialog by its title among the showing windows. Migrate Left is clicked
        // first, so its script is first in the list, and the window is disposed after both clicks.
        for (Window window : Window.getWindows()) {
          if (window.isShowing() && window instanceof JDialog && ((JDialog)window).getTitle().equals("shop: SHOP.S1 vs shop: SHOP.S2")) {
            find(window, AbstractButton.class, "Migrate Left").doClick();
            find(window, AbstractButton.class, "Migrate Right").doClick();
            window.dispose();
          }
        }
      });
    }
    finally {
      // The hook is removed and the project closed even when the test fails, so later tests do not
      // run with this hook.
      DialogWrapper.setTestHook(null);
      HostFixture.close(project);
    }
    // the table only on one side is created (its keys last) or dropped (its keys first); in the changed one a column's type
    // changes, and a column is added or dropped
    assertEquals(List.of("'shop: SHOP.S1' to 'shop: SHOP.S2' Migration\n" +
                         "CREATE TABLE SHOP.S1.LINE\n(\n  ID INTEGER PRIMARY KEY NOT NULL,\n  ORDER_ID INTEGER\n);\n" +
                         "ALTER TABLE SHOP.S1.ORDERS ADD NOTE CHARACTER VARYING(20) NULL;\n" +
                         "ALTER TABLE SHOP.S1.ORDERS ALTER COLUMN TOTAL SET DATA TYPE BIGINT;\n" +
                         "ALTER TABLE SHOP.S1.LINE ADD FOREIGN KEY ( ORDER_ID ) REFERENCES S1.ORDERS ( ID );",
                         "'shop: SHOP.S2' to 'shop: SHOP.S1' Migration\n" +
                         "ALTER TABLE SHOP.S2.LINE DROP CONSTRAINT FK_LINE;\n" +
                         "DROP TABLE SHOP.S2.LINE;\n" +
                         "ALTER TABLE SHOP.S2.ORDERS DROP NOTE;\n" +
                         "ALTER TABLE SHOP.S2.ORDERS ALTER COLUMN TOTAL SET DATA TYPE INTEGER;"), scripts);
  }
}

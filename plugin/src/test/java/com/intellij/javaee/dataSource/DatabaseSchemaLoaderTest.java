/*
 * Exercises loading a data source's schema over JDBC metadata from an H2 file database.
 * createDatabase builds a database with tables, a cascading foreign key, an index, a view and an
 * alias, then returns its URL; addDataSource registers an h2.embedded source for that URL. The
 * first test fires the synchronize action the way the UI would, waits for the background work and
 * checks the driver process and every kind of loaded object. The second checks how a wrong
 * password and a missing driver jar are reported. The third checks schema pattern parsing and
 * LoaderContext's include rules without any database.
 */
package com.intellij.javaee.dataSource;

import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.persistence.database.console.JdbcDriverManager;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.util.PairProcessor;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostFixture;
import host.ProgressManagerImpl;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A data source connects through its driver process and its schema is loaded over JDBC metadata. */
class DatabaseSchemaLoaderTest {
  /**
   * Registers the source with the project's manager right away, unlike a bare createDataSource
   * call. The jar parameter lets a test point the classpath at a file that does not exist.
   */
  private static LocalDataSource addDataSource(ProjectImpl project, String name, String url, String password, File jar) {
    DatabaseDriver driver = DatabaseDriverManager.getInstance().getDriver("h2.embedded");
    LocalDataSource ds = (LocalDataSource)driver.createDataSource(project, null, name);
    ds.setUrl(url);
    ds.setUsername("sa");
    ds.setPassword(password);
    ds.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(jar.getPath())));
    DataSourceManager.getInstance(project).addDataSource(ds);
    return ds;
  }

  private static String createDatabase() throws Exception {
    // A file database in a new temporary directory, named shop, so each call gets an empty
    // database; the loaded schemas later appear under catalog SHOP.
    String url = "jdbc:h2:" + Files.createTempDirectory("db").resolve("shop");
    // The credentials sa/secret set here are what a data source must use to connect; any other
    // password is rejected.
    try (Connection c = DriverManager.getConnection(url, "sa", "secret"); Statement st = c.createStatement()) {
      st.execute("CREATE TABLE DEPT(ID INT PRIMARY KEY, NAME VARCHAR(50) NOT NULL)");
      st.execute("CREATE TABLE EMP(ID INT PRIMARY KEY, NAME VARCHAR(80), DEPT_ID INT, " +
                 "CONSTRAINT FK_EMP_DEPT FOREIGN KEY(DEPT_ID) REFERENCES DEPT(ID) ON DELETE CASCADE)");
      st.execute("CREATE INDEX IDX_EMP_NAME ON EMP(NAME)");
      st.execute("CREATE VIEW EMP_VIEW AS SELECT NAME FROM EMP");
      // The alias gives the database a routine, which is expected to come back among the data
      // source's procedures.
      st.execute("CREATE ALIAS MY_ABS FOR \"java.lang.Math.abs(int)\"");
    }
    return url;
  }

  private static DatabaseTableData table(DataSource ds, String name) {
    // Throws if no table has that exact name, so a missing table fails the test at its lookup.
    return ds.getTables().stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
  }

  @Test
  void synchronizeLoadsTheSchemaThroughTheDriverProcess() throws Exception {
    ProjectImpl project = HostFixture.openProject();
    try {
      LocalDataSource ds = addDataSource(project, "shop", createDatabase(), "secret", HostFixture.h2Jar());
      AnAction action = ActionManager.getInstance().getAction("DatabaseView.SynchronizeAction");
      // The action finds its target through the data context: the project and the PSI element that
      // wraps this data source, looked up by unique id.
      Map<String, Object> data = Map.of(CommonDataKeys.PROJECT.getName(), project,
                                        CommonDataKeys.PSI_ELEMENT.getName(), DbPsiFacade.getInstance(project).findDataSource(ds.getUniqueId()));
      // The action is fired on the Swing event thread, as a UI click would be.
      SwingUtilities.invokeAndWait(() -> action.actionPerformed(
        AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, SimpleDataContext.getSimpleContext(data, null))));
      // The action starts background tasks; each one is awaited before results are checked.
      for (ProgressManagerImpl.BackgroundTask task : ProgressManagerImpl.getInstanceImpl().getBackgroundTasks()) task.waitFor();
      // An empty runnable run synchronously on the event thread makes sure updates the tasks
      // posted there have been applied.
      SwingUtilities.invokeAndWait(() -> { });

      // A non-empty list of active configurations shows the schema was read through a separate
      // driver process.
      assertFalse(JdbcDriverManager.getDriverManager(project).getActiveConfigurations(ds).isEmpty(), "no driver process");
      assertEquals("H2", ds.getDatabaseProductName());
      assertTrue(ds.getSchemas().contains(new DatabaseSchema("SHOP", "PUBLIC")), ds.getSchemas().toString());
      assertTrue(ds.getSchemas().contains(new DatabaseSchema("SHOP", "INFORMATION_SCHEMA")), ds.getSchemas().toString());
      DatabaseTableData emp = table(ds, "EMP");
      assertEquals("PUBLIC", emp.getSchema());
      // Columns must keep their declared order, not an alphabetical one.
      assertEquals(List.of("ID", "NAME", "DEPT_ID"), emp.getColumns().stream().map(DatabaseTableFieldData::getName).toList());
      assertFalse(emp.getColumns().get(0).isNullable());
      assertEquals(80, emp.getColumns().get(1).getLength());
      assertArrayEquals(new String[]{"ID"}, emp.getPrimaryKey().getColumnNames());
      DatabaseForeignKey key = emp.getForeignKeys().get(0);
      assertEquals("FK_EMP_DEPT", key.getName());
      // The foreign key has to point at the same DEPT object as the table list, not merely a table
      // of that name.
      assertSame(table(ds, "DEPT"), key.getRefTable());
      assertEquals(DatabaseForeignKey.RuleAction.CASCADE, key.getDeleteRule());
      assertTrue(emp.getIndices().stream().anyMatch(i -> i.getName().equals("IDX_EMP_NAME")), emp.getIndices().toString());
      assertEquals("VIEW", table(ds, "EMP_VIEW").getType());
      assertTrue(ds.getProcedures().stream().anyMatch(p -> p.getName().equals("MY_ABS")));
    }
    finally {
      HostFixture.close(project);
    }
  }

  @Test
  void wrongPasswordOrMissingJarIsReported() throws Exception {
    ProjectImpl project = HostFixture.openProject();
    try {
      String url = createDatabase();
      for (LocalDataSource ds : List.of(addDataSource(project, "bad password", url, "wrong", HostFixture.h2Jar()),
                                        addDataSource(project, "no jar", url, "secret", new File(url.substring(8) + "-missing.jar")))) {
        LoaderContext context = LoaderContext.loadAll(ds);
        // With a project and no connection, refreshMetaData has to connect itself; false reports
        // the failure, and no tables are left behind.
        assertFalse(ds.refreshMetaData(project, null, context));
        assertTrue(ds.getTables().isEmpty());
        String expected = ds.getName().equals("no jar") ? "Driver class 'org.h2.Driver' not found" : "Wrong user name or password";
        // The error summary starts with the data source's name, a colon and the cause, so the two
        // failures can be told apart.
        assertTrue(context.getErrorHandler().getSummary().startsWith(ds.getName() + ": " + expected), context.getErrorHandler().getSummary());
      }
    }
    finally {
      HostFixture.close(project);
    }
  }

  @Test
  void schemaPatterns() {
    // A blank pattern accepts every catalog and schema.
    PairProcessor<String, String> all = DatabaseSchemaLoader.getSchemaFilter(" ");
    assertTrue(all.process("SHOP", "ANY"));
    // Patterns may be separated by a comma, by spaces or by both.
    PairProcessor<String, String> filter = DatabaseSchemaLoader.getSchemaFilter("*.PUBLIC, OTHER.*  SHOP.SALES");
    assertTrue(filter.process("SHOP", "PUBLIC"));
    // A null catalog still matches a pattern whose catalog part is "*".
    assertTrue(filter.process(null, "PUBLIC"));
    assertTrue(filter.process("OTHER", "ANY"));
    assertTrue(filter.process("SHOP", "SALES"));
    assertFalse(filter.process("SHOP", "INFORMATION_SCHEMA"));
    // "OTHERS" is rejected by "OTHER.*", so a catalog name must match in full, not only as a
    // prefix.
    assertFalse(filter.process("OTHERS", "SALES"));
    // A bare "*" anywhere in the list accepts everything, whatever the other patterns are.
    assertTrue(DatabaseSchemaLoader.getSchemaFilter("SHOP.X,*").process("A", "B"));

    // A null schema includes the whole catalog, as the "ARCHIVE" check that follows shows.
    LoaderContext context = new LoaderContext(null).includeSchema("SHOP", "PUBLIC").includeSchema("ARCHIVE", null);
    // Included names are matched without regard to case.
    assertTrue(context.load("shop", "public"));
    assertTrue(context.load("ARCHIVE", "ANY"));
    assertFalse(context.load("SHOP", "SALES"));
    // A context built only from schema includes reports false for the table kind, while loadAll
    // reports true.
    assertFalse(context.load(DatabaseTableData.class));
    assertTrue(LoaderContext.loadAll(null).load(DatabaseTableData.class));
  }
}

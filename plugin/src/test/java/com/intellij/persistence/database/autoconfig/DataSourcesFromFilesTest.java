/*
 * Opens real project folders in the host fixture and checks which data sources the plugin derives
 * from them. openProjectWithConfigs writes the config files, opens the project, then drains the
 * event queue and the background tasks so that the watcher's first scan is done before a test
 * starts. The import test runs the ImportAction found under the Add action group with dialogs
 * auto-confirmed. The watcher test edits jdbc.properties through its document. The storage test
 * opens an H2 file and connects to it. The first two tests compare against the sorted name-to-"url
 * user" map built by dataSources, and every test closes its project at the end.
 */
package com.intellij.persistence.database.autoconfig;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.DatabaseDataKeys;
import com.intellij.persistence.database.DbStorageFileType;
import com.intellij.persistence.database.console.JdbcDriverManager;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.ActionManagerImpl;
import host.HostFixture;
import host.NotificationsManagerImpl;
import host.ProgressManagerImpl;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Data sources described in a project's files (Tomcat's context.xml, jdbc.properties) imported
 * through Import Data Sources and kept up to date by the config watcher; an H2 file opened as a data
 * source.
 */
class DataSourcesFromFilesTest {
  /** A project folder with two Tomcat resources, a jdbc.properties and a properties file without a URL. */
  private static ProjectImpl openProjectWithConfigs() throws Exception {
    // A fresh temporary folder per call, so each test gets its own project and no files are left
    // over from another test.
    Path folder = Files.createTempDirectory("configs");
    Files.createDirectories(folder.resolve("META-INF"));
    Files.writeString(folder.resolve("META-INF/context.xml"),
                      "<Context>\n" +
                      "  <Resource name=\"jdbc/orders\" type=\"javax.sql.DataSource\" driverClassName=\"org.h2.Driver\"\n" +
                      "            url=\"jdbc:h2:mem:orders\" username=\"orders_user\" password=\"o1\"/>\n" +
                      "  <Resource name=\"jdbc/stock\" driverClassName=\"org.h2.Driver\" url=\"jdbc:h2:mem:stock\" username=\"stock_user\"/>\n" +
                      "</Context>\n");
    // The import test expects this file to yield a data source named "jdbc" with URL
    // jdbc:h2:mem:app and user app_user.
    Files.writeString(folder.resolve("jdbc.properties"), "jdbc.driverClassName=org.h2.Driver\njdbc.url=jdbc:h2:mem:app\njdbc.username=app_user\n");
    // Has a driver and a user but no jdbc.url, and the import test's expected map has only three
    // entries, so this file must produce no data source.
    Files.writeString(folder.resolve("nourl.properties"), "jdbc.driverClassName=org.h2.Driver\njdbc.username=nobody\n");
    ProjectImpl project = HostFixture.openProject(folder.toFile());
    // the watcher starts listening once the project is initialized, and scans the project once in the background
    SwingUtilities.invokeAndWait(() -> { });
    // The task list is read once, so only tasks already started at this point are waited for.
    for (ProgressManagerImpl.BackgroundTask task : ProgressManagerImpl.getInstanceImpl().getBackgroundTasks()) task.waitFor();
    return project;
  }

  /**
   * The TreeMap keeps entries sorted by name, which helps when a failed assertion prints the map;
   * equality with Map.of does not depend on order. Every data source is cast to LocalDataSource,
   * so any other kind throws ClassCastException. For example, the orders resource becomes
   * "jdbc/orders" -> "jdbc:h2:mem:orders orders_user", and a null username would print as "null".
   */
  private static Map<String, String> dataSources(ProjectImpl project) {
    Map<String, String> result = new TreeMap<>();
    for (DataSource ds : DataSourceManager.getInstance(project).getDataSources()) {
      result.put(ds.getName(), ((LocalDataSource)ds).getUrl() + " " + ((LocalDataSource)ds).getUsername());
    }
    return result;
  }

  /** The rows that the tree shows, read on the event thread. */
  private static int rows(JTree tree) {
    // A one-element array lets the lambda hand the count back, and invokeAndWait reads the tree
    // only on the event thread.
    int[] rows = new int[1];
    try {
      SwingUtilities.invokeAndWait(() -> rows[0] = tree.getRowCount());
    }
    catch (Exception e) {
      // Wraps the checked exceptions of invokeAndWait so that rows can be called from inside a
      // BooleanSupplier.
      throw new IllegalStateException(e);
    }
    return rows[0];
  }

  private static void waitFor(BooleanSupplier condition) throws Exception {
    // Polls at most 300 times, 50 ms apart, which is about 15 seconds, and stops as soon as the
    // condition holds; the final check turns a timeout into a "timed out" failure.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  @Test
  void importCreatesWhatTheFilesDescribe() throws Exception {
    ProjectImpl project = openProjectWithConfigs();
    JTree[] tree = new JTree[1];
    // Every dialog shown during the import presses its default button. The hook is reset in the
    // finally block so later tests don't inherit it.
    DialogWrapper.setTestHook(DialogWrapper::clickDefaultButton);
    try {
      SwingUtilities.invokeAndWait(() -> {
        // The Database tool window's first content has the DatabaseView as its disposer; its tree
        // is kept so the row count can be polled after the import.
        tree[0] = ((DatabaseView)DatabaseView.getDatabaseToolWindow(project).getContentManager().getContent(0).getDisposer()).getTreeBuilder().getTree();
        // The Add group needs both the project and the DbPsiFacade in its context to build its
        // children.
        DataContext context = SimpleDataContext.getSimpleContext(
          Map.of(CommonDataKeys.PROJECT.getName(), project, DatabaseDataKeys.DB_PSI_FACADE.getName(), DbPsiFacade.getInstance(project)), null);
        AnAction add = ActionManager.getInstance().getAction("DatabaseView.AddAction");
        // The import child is picked by its simple class name; orElseThrow fails the test if the
        // group has none.
        AnAction importAction = Arrays.stream(((ActionGroup)add).getChildren(AnActionEvent.createFromAnAction(add, null, ActionPlaces.UNKNOWN, context)))
          .filter(a -> a.getClass().getSimpleName().equals("ImportAction")).findFirst().orElseThrow();
        importAction.actionPerformed(AnActionEvent.createFromAnAction(importAction, null, ActionPlaces.UNKNOWN, context));
      });
    }
    finally {
      DialogWrapper.setTestHook(null);
    }
    // The Tomcat resources are named after their resource names, and jdbc.properties after its
    // "jdbc" key prefix; jdbc/stock has no password, which the map does not show.
    assertEquals(Map.of("jdbc/orders", "jdbc:h2:mem:orders orders_user", "jdbc/stock", "jdbc:h2:mem:stock stock_user",
                        "jdbc", "jdbc:h2:mem:app app_user"), dataSources(project));
    // and the Database view, empty before, shows them
    waitFor(() -> rows(tree[0]) == 3);
    HostFixture.close(project);
  }

  @Test
  void watcherUpdatesTheDataSourceOfAnEditedFile() throws Exception {
    ProjectImpl project = openProjectWithConfigs();
    // Matches by name, driver, URL and user what jdbc.properties describes, with an empty
    // password.
    LocalDataSource jdbc = new LocalDataSource("jdbc", "org.h2.Driver", "jdbc:h2:mem:app", "app_user", "");
    jdbc.init();
    DataSourceManager.getInstance(project).addDataSource(jdbc);
    // The refresh makes the virtual file system see a file that was written through java.nio.
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(project.getBasePath() + "/jdbc.properties");
    SwingUtilities.invokeAndWait(() -> {
      Document document = FileDocumentManager.getInstance().getDocument(file);
      // Both the URL and the user are changed in one write command. Committing the document lets
      // the PSI see the new text before the watcher is awaited.
      WriteCommandAction.runWriteCommandAction(project, () -> document.setText(document.getText().replace("mem:app", "mem:app2").replace("app_user", "new_user")));
      PsiDocumentManager.getInstance(project).commitDocument(document);
    });
    // Polls the same object that was registered above, so the watcher must update it in place.
    waitFor(() -> "jdbc:h2:mem:app2".equals(jdbc.getUrl()));
    // only the imported data source is kept up to date: the Tomcat resources are not added unasked
    assertEquals(Map.of("jdbc", "jdbc:h2:mem:app2 new_user"), dataSources(project));
    HostFixture.close(project);
  }

  @Test
  void openDbStorageMakesAnH2FileADataSourceThatConnects() throws Exception {
    Path folder = Files.createTempDirectory("storage");
    // The URL names folder/shop, so H2 writes shop.mv.db; one execute runs both statements, and
    // closing the connection releases the file.
    try (Connection c = DriverManager.getConnection("jdbc:h2:" + folder.resolve("shop"), "", "")) {
      c.createStatement().execute("CREATE TABLE ITEM(NAME VARCHAR(20)); INSERT INTO ITEM VALUES ('pen')");
    }
    ProjectImpl project = HostFixture.openProject(folder.toFile());
    // The file is looked up under the name H2 actually writes, with the .mv.db suffix.
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(folder.resolve("shop.mv.db").toString());
    assertInstanceOf(DbStorageFileType.class, file.getFileType());
    SwingUtilities.invokeAndWait(() -> {
      AnAction action = ActionManager.getInstance().getAction("Database.OpenDbStorage");
      DataContext context = SimpleDataContext.getSimpleContext(Map.of(CommonDataKeys.PROJECT.getName(), project, CommonDataKeys.VIRTUAL_FILE.getName(), file), null);
      // Runs the action as from the main menu, with the project and the H2 file as context; the
      // assertion requires perform to report that it ran.
      assertTrue(ActionManagerImpl.perform(action, action.getTemplatePresentation().clone(), context, ActionPlaces.MAIN_MENU, null));
    });
    // The first registered data source is taken as the one the action created.
    LocalDataSource shop = (LocalDataSource)DataSourceManager.getInstance(project).getDataSources().get(0);
    // The URL is jdbc:h2: plus the absolute path with the .mv.db suffix removed.
    assertEquals("jdbc:h2:" + new File(folder.toFile(), "shop").getAbsolutePath(), shop.getUrl());
    // its driver's files are missing (no jar yet): the notice offers to download them
    assertTrue(NotificationsManagerImpl.getInstance().getNotifications().stream()
                 .anyMatch(n -> n instanceof MissingDriversNotification && ((MissingDriversNotification)n).getDataSources().contains(shop)));
    // a background synchronization of the new data source would run without the jar: wait for any, then pick the jar
    // and disconnect (a driver process started without it stays), so that the next connection has the jar
    for (ProgressManagerImpl.BackgroundTask task : ProgressManagerImpl.getInstanceImpl().getBackgroundTasks()) task.waitFor();
    // Points the data source at the fixture's H2 jar through a file URL.
    shop.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
    JdbcDriverManager.getDriverManager(project).releaseDriver(shop, null);
    // A query over the data source's own connection reads the row written at the start, which
    // shows that it reaches the same file.
    try (Connection c = shop.getConnection(project); ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM ITEM")) {
      assertTrue(rs.next());
      assertEquals("pen", rs.getString(1));
    }
    HostFixture.close(project);
  }
}

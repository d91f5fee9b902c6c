/*
 * Exercises the Schemas & Tables tab of the data source editor against an H2 file database that
 * has an extra schema S1. The data source is created but never added to the manager; its editor
 * comes from the default DB PSI manager and is shown in a real frame. Selecting the tab reads the
 * rows in the background, so the test polls until they appear, then on the event thread it checks
 * the rows, ticks and clears checkboxes, and records after each step the pattern string the
 * editor's temporary data source would save.
 */
package com.intellij.javaee.module.view.dataSource;

import com.intellij.j2ee.openapi.impl.LocalDatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbPsiFacadeImpl;
import com.intellij.persistence.database.psi.DefaultDbPsiManager;
import com.intellij.persistence.database.view.ui.DataSourceEditController;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import javax.swing.*;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.*;

/** The schema pattern choice of the data source editor: the rows read when its tab is shown, and what is saved. */
class DataSourceSchemasAndTablesPanelTest {
  @Test
  void defaultSchemaCoveringPatternsAndUnchecking() throws Exception {
    File folder = Files.createTempDirectory("schemas").toFile();
    // The file name "db" is why the catalog shows up as DB in the rows.
    String url = "jdbc:h2:" + folder.getPath() + "/db";
    try (Connection c = DriverManager.getConnection(url)) {
      c.createStatement().execute("CREATE SCHEMA S1");
    }
    ProjectImpl project = HostFixture.openProject();
    LocalDatabaseDriver driver = (LocalDatabaseDriver)DatabaseDriverManager.getInstance().getDriver("h2.embedded");
    LocalDataSource ds = (LocalDataSource)driver.createDataSource(project, null, "db");
    ds.setUrl(url);
    ds.setClasspathElements(SimpleClasspathElementFactory.createElements(VfsUtilCore.pathToUrl(HostFixture.h2Jar().getPath())));
    DbPsiFacade facade = DbPsiFacade.getInstance(project);
    // The editor is built by the default manager among the facade's DB managers, for a wrapper
    // element around the unregistered data source.
    DefaultDbPsiManager manager = ContainerUtil.findInstance(facade.getDbManagers(), DefaultDbPsiManager.class);
    // A one-element array, so the lambda that runs on the event thread can hand back the editor.
    DataSourceConfigurable[] editor = new DataSourceConfigurable[1];
    JFrame frame = new JFrame();
    SwingUtilities.invokeAndWait(() -> {
      editor[0] = (DataSourceConfigurable)manager.createDataSourceEditor(((DbPsiFacadeImpl)facade).createDataSourceWrapperElement(ds, manager));
      // the dialog's tree editor is the controller that the editor reports to
      editor[0].setEditController(new DataSourceEditController() {
        public void showEditorFor(Object o) {
        }

        // A reported exception is rethrown so that a failure while reading rows is not silently
        // dropped.
        public void showErrorNotification(Exception e) {
          if (e != null) throw new IllegalStateException(e);
        }

        public void showErrorNotification(String title, String message, Runnable quickFix) {
        }
      });
      frame.add(editor[0].createComponent());
      // reset loads the data source's settings into the editor before it is shown.
      editor[0].reset();
      frame.pack();
      frame.setVisible(true);
      JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
      // Showing this tab is what starts reading the schema rows.
      tabs.setSelectedIndex(tabs.indexOfTab("Schemas & Tables"));
    });
    JTable table = find(frame, JTable.class).get(0);
    // Waits off the event thread for up to 200 × 50 ms; if no rows arrive, the row assert that
    // follows fails.
    for (int i = 0; i < 200 && table.getRowCount() == 0; i++) LockSupport.parkNanos(50_000_000L);

    List<String> saved = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      List<String> rows = new ArrayList<>();
      for (int row = 0; row < table.getRowCount(); row++) rows.add((String)table.getValueAt(row, 0));
      // The first row is "*", the second the catalog pattern, and the rest one row per schema in
      // name order.
      assertEquals(List.of("*", "DB.*", "DB.INFORMATION_SCHEMA", "DB.PUBLIC", "DB.S1"), rows);
      // nothing chosen yet: an H2 data source scans its PUBLIC schema; only a scanned schema can be the default
      saved.add(editor[0].getTempDataSource().getSchemaName());
      // Column 2 picks the default schema; S1 in row 4 is not scanned, so its default cell cannot
      // be edited.
      assertFalse(table.isCellEditable(4, 2));
      // the catalog's pattern covers its schemas, and is saved alone
      table.setValueAt(Boolean.TRUE, 1, 1);
      saved.add(editor[0].getTempDataSource().getSchemaName());
      // unchecking one schema drops the pattern that covered it, the others stay
      table.setValueAt(Boolean.FALSE, 4, 1);
      table.setValueAt(Boolean.TRUE, 3, 2);
      saved.add(editor[0].getTempDataSource().getSchemaName() + " / " + editor[0].getTempDataSource().getDefaultSchemas());
      // "*" stands for all
      table.setValueAt(Boolean.TRUE, 0, 1);
      saved.add(editor[0].getTempDataSource().getSchemaName());
      frame.dispose();
    });
    // Each entry is the saved pattern after one step; the third also holds the default schemas.
    assertEquals(List.of("DB.PUBLIC", "DB.*", "DB.INFORMATION_SCHEMA DB.PUBLIC / DB.PUBLIC", "*"), saved);
    HostFixture.close(project);
  }

  /**
   * Walks the component tree depth first and checks a component before its children, so index 0 is
   * the first match in that order.
   */
  private static <T extends Component> List<T> find(Component root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof Container) for (Component child : ((Container)root).getComponents()) found.addAll(find(child, type));
    return found;
  }
}

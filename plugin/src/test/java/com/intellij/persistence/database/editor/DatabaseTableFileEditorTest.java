/*
 * Checks the table editor on two H2 tables against direct JDBC queries of the same database. Setup
 * writes 30 rows each into ITEM and P, sets the page size to 10 (restored in close), registers the
 * database as a data source and waits for its refresh before opening a frame. tableFile() maps a
 * table name to its virtual file, and panel() finds the result panel of an editor already open on
 * it. navigate() runs an OpenTableFileDescriptor and waits until the expected row is selected.
 * rows() and items() build the expected |-joined lines that shown() is compared with.
 */
package com.intellij.persistence.database.editor;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.psi.DbElementType;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.database.vfs.DatabaseVirtualFileSystem;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import host.ActionManagerImpl;
import host.HostFixture;
import host.IdeFrame;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.intellij.persistence.run.GridFixture.edt;
import static com.intellij.persistence.run.GridFixture.perform;
import static com.intellij.persistence.run.GridFixture.shown;
import static com.intellij.persistence.run.GridFixture.waitReady;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Open Table Editor on an H2 table (page size 10) pages and edits its rows (the filter:
 * EditorTableResultPanelFilterTest), and an OpenTableFileDescriptor jumps to the page of a row and
 * selects it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DatabaseTableFileEditorTest {
  private ProjectImpl project;
  private LocalDataSource dataSource;
  private String url;
  private int pageSize;
  private IdeFrame frame;

  @BeforeAll
  void openProject() throws Exception {
    // AUTO_SERVER=TRUE is an H2 setting that lets the data source and this test's own connections
    // open the same file at once.
    url = "jdbc:h2:" + Files.createTempDirectory("table").resolve("db") + ";AUTO_SERVER=TRUE";
    List<String> sql = new ArrayList<>(List.of("CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE INT)",
                                               "CREATE TABLE P(ID INT PRIMARY KEY, NAME VARCHAR(20))"));
    // Row i of ITEM is (i, 'item'+i, i*10). In P, NAME is NULL for multiples of 4 and otherwise
    // the letter 'a' + i % 7. For i = 9, 9 % 4 is 1 and 9 % 7 is 2, so NAME is 'c'.
    for (int i = 1; i <= 30; i++) {
      sql.add("INSERT INTO ITEM VALUES (" + i + ", 'item" + i + "', " + i * 10 + ")");
      sql.add("INSERT INTO P VALUES (" + i + ", " + (i % 4 == 0 ? "NULL" : "'" + (char)('a' + i % 7) + "'") + ")");
    }
    com.intellij.persistence.run.GridFixture.sql(url, sql.toArray(new String[0]));
    project = HostFixture.openProject();
    // The current page size is saved here and restored after all tests.
    pageSize = DatabaseSettings.getSettings().getPageSize();
    DatabaseSettings.getSettings().setPageSize(10);
    dataSource = edt(() -> {
      LocalDataSource ds = new LocalDataSource("shop", "org.h2.Driver", url, "sa", "");
      ds.setClasspathElements(SimpleClasspathElementFactory.createElements(HostFixture.h2Jar().toURI().toString()));
      DataSourceManager.getInstance(project).addDataSource(ds);
      return ds;
    });
    ActionCallback refreshed = edt(() -> DataSourceUiUtil.refreshDatasource(project, true, true, LoaderContext.loadAll(dataSource)));
    // Polls the refresh callback up to 300 times, every 100 ms, 30 seconds in all, and goes on
    // after that either way.
    for (int i = 0; i < 300 && !refreshed.isProcessed(); i++) Thread.sleep(100);
    frame = edt(() -> {
      IdeFrame f = new IdeFrame(project, false);
      f.setVisible(true);
      return f;
    });
  }

  @AfterAll
  void close() throws Exception {
    edt(() -> {
      frame.dispose();
      return null;
    });
    DatabaseSettings.getSettings().setPageSize(pageSize);
    HostFixture.close(project);
  }

  private VirtualFile tableFile(String name) {
    // Looks up the table by exact name among the loaded tables; orElseThrow fails if the refresh
    // did not load it.
    DatabaseTableData table = dataSource.getTables().stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    return DatabaseVirtualFileSystem.getDatabaseFileSystem()
      .findFileByPath(DatabaseElementVirtualFileImpl.getPath(project, dataSource, table, DbElementType.TABLE.getName()));
  }

  private EditorTableResultPanel panel(VirtualFile file) throws Exception {
    // Only finds an editor already open on the file; it opens none itself.
    for (FileEditor editor : edt(() -> FileEditorManager.getInstance(project).getAllEditors(file))) {
      if (editor instanceof DatabaseTableFileEditor) return ((DatabaseTableFileEditor)editor).getResultPanel();
    }
    throw new AssertionError("no table editor on " + file);
  }

  /**
   * Builds the expected lines for ITEM rows from through to, in the same pattern as the inserts:
   * items(11, 12) gives 11|item11|110 and 12|item12|120.
   */
  private static List<String> items(int from, int to) {
    List<String> rows = new ArrayList<>();
    for (int i = from; i <= to; i++) rows.add(i + "|item" + i + "|" + i * 10);
    return rows;
  }

  @Test
  void openTableEditorPagesAndEdits() throws Exception {
    VirtualFile file = tableFile("ITEM");
    AnAction action = ActionManager.getInstance().getAction("DatabaseView.OpenTableEditor");
    // Runs the action with a data context that holds only the project and a navigatable pointing
    // at ITEM's file.
    assertTrue(edt(() -> ActionManagerImpl.perform(action, action.getTemplatePresentation().clone(), SimpleDataContext.getSimpleContext(
      Map.of(CommonDataKeys.PROJECT.getName(), project, CommonDataKeys.NAVIGATABLE.getName(), new OpenFileDescriptor(project, file)), null),
                                                   ActionPlaces.UNKNOWN, null)));
    EditorTableResultPanel panel = panel(file);
    waitReady(panel);
    assertEquals(items(1, 10), shown(panel));

    // The second page holds IDs 11 to 20.
    assertTrue(perform("Console.TableResult.NextPage", panel));
    waitReady(panel);
    assertEquals(items(11, 20), shown(panel));

    // a user's edit of row 12 in its cell: the value is stored, the page stays, the cell below is edited next
    edt(() -> {
      // Row 1, column 2 of page two is the NAME of ID 12; the wait below gives the table focus
      // before the value is set.
      panel.getTable().changeSelection(1, 2, false, false);
      panel.getTable().requestFocusInWindow();
      return null;
    });
    for (int i = 0; i < 50 && !edt(() -> panel.getTable().isFocusOwner()); i++) Thread.sleep(100);
    edt(() -> {
      panel.getTable().setValueAt("renamed", 1, 2);
      return null;
    });
    waitReady(panel);
    // Reads the database itself, to show the value was stored and not only displayed.
    assertEquals(List.of("12|renamed|120"), rows("SELECT * FROM ITEM WHERE ID = 12"));
    List<String> page = items(11, 20);
    page.set(1, "12|renamed|120");
    assertEquals(page, shown(panel));
    // Editing has moved on to row 2, the cell below the edited one.
    assertEquals(2, (int)edt(() -> panel.getTable().getEditingRow()));
  }

  @Test
  void navigationCountsTheRowsBeforeAndSelectsTheRowOnItsPage() throws Exception {
    VirtualFile file = tableFile("P");
    // rows sort by NAME (NULLs first, the count takes them in), then ID: ('c', 9) comes 16th
    List<String> sorted = rows("SELECT * FROM P ORDER BY NAME, ID");
    // NULL names cover i = 4, 8, ..., 28 (7 rows), 'a' covers 7, 14 and 21 (3 rows) and 'b' covers
    // 1, 15, 22 and 29 (4 rows). That puts 14 rows before 'c', whose IDs are 2, 9, 23 and 30, so
    // ('c', 9) is at index 15.
    assertEquals("9|c", sorted.get(15));
    // Index 15 lies on the second page of ten, which holds indices 10 to 19, at position 15 - 10 =
    // 5.
    EditorTableResultPanel panel = navigate(file, "c", 9, 5);
    assertEquals(sorted.subList(10, 20), shown(panel));
    assertEquals(5, (int)edt(() -> panel.getTable().getSelectedRow()));

    // no such row: the first page, nothing selected
    navigate(file, "zz", 1, -1);
    // With no matching row, the editor shows the first page, indices 0 to 9.
    assertEquals(sorted.subList(0, 10), shown(panel));
    assertEquals(-1, (int)edt(() -> panel.getTable().getSelectedRow()));

    // by ID, then the nullable NAME: (9, 'c') is the 9th row, and rows of other IDs before 'c' don't count
    edt(() -> {
      // ID comes first in the key order here, so rows sort by ID and ID 9 sits at index 8 of the
      // first page.
      new OpenTableFileDescriptor(project, file, new String[]{"ID", "NAME"}, new Object[]{9, "c"}, false, "").navigate(true);
      return null;
    });
    // Waits up to 30 seconds for the selection to reach row 8.
    for (int i = 0; i < 300 && edt(() -> panel.getTable().getSelectedRow()) != 8; i++) Thread.sleep(100);
    waitReady(panel);
    assertEquals(rows("SELECT * FROM P ORDER BY ID").subList(0, 10), shown(panel));
    assertEquals(8, (int)edt(() -> panel.getTable().getSelectedRow()));
  }

  /**
   * Passes the keys as NAME then ID, which sets the sort the row is counted in. The loop waits up
   * to 30 seconds for the expected selection, which is -1 when none is expected.
   */
  private EditorTableResultPanel navigate(VirtualFile file, String name, int id, int selectedRow) throws Exception {
    edt(() -> {
      new OpenTableFileDescriptor(project, file, new String[]{"NAME", "ID"}, new Object[]{name, id}, false, "").navigate(true);
      return null;
    });
    EditorTableResultPanel panel = panel(file);
    for (int i = 0; i < 300 && edt(() -> panel.getTable().getSelectedRow()) != selectedRow; i++) Thread.sleep(100);
    waitReady(panel);
    return panel;
  }

  private List<String> rows(String query) throws Exception {
    List<String> rows = new ArrayList<>();
    // Opens a new connection on each call. A NULL value reads as the string null, and a third
    // column is appended only when the result has one.
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
      while (rs.next()) rows.add(rs.getString(1) + "|" + rs.getString(2) + (rs.getMetaData().getColumnCount() > 2 ? "|" + rs.getString(3) : ""));
    }
    return rows;
  }
}

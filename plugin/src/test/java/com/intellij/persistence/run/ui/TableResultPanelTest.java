/*
 * Shows query results over the H2 table T in a TableResultPanel and drives it through its
 * registered action ids with GridFixture.perform, reading back the rendered rows with
 * GridFixture.shown and the stored rows with grid.query. One project and one grid are shared by
 * both tests: they are created in setUp and released in tearDown. After each action that reloads
 * the panel, waitReady must run before the next read. The paging test compares only IDs, so the
 * name that the editing test writes does not affect it.
 */
package com.intellij.persistence.run.ui;

import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.persistence.run.GridFixture;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.intellij.persistence.run.GridFixture.edt;
import static com.intellij.persistence.run.GridFixture.perform;
import static com.intellij.persistence.run.GridFixture.waitReady;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The result grid of an H2 query: pages, sorting, editing, adding and deleting rows. */
class TableResultPanelTest {
  /**
   * Static so that setUp and tearDown can create and release them once for the whole class.
   */
  private static ProjectImpl project;
  private static GridFixture grid;

  @BeforeAll
  static void setUp() throws Exception {
    project = HostFixture.openProject();
    grid = GridFixture.create(project);
  }

  @AfterAll
  static void tearDown() throws Exception {
    // Disposes the grid's engine and then closes the project, both on the Swing thread.
    edt(() -> {
      Disposer.dispose(grid.engine);
      HostFixture.close(project);
      return null;
    });
  }

  /**
   * Each shown row is a '|'-joined string whose first field is the ID, so "1|Smith,
   * \"Jo\"|12.50|..." yields "1"; a row without '|' would make substring throw.
   */
  private static List<String> ids(TableResultPanel panel) throws Exception {
    List<String> ids = new ArrayList<>();
    for (String row : GridFixture.shown(panel)) ids.add(row.substring(0, row.indexOf('|')));
    return ids;
  }

  /**
   * The action id is the assertion message, and the assertion fails if perform reports false;
   * waitReady then lets the next page load before the caller reads it.
   */
  private static void page(String action, TableResultPanel panel) throws Exception {
    assertTrue(perform("Console.TableResult." + action, panel), action);
    waitReady(panel);
  }

  @Test
  void sortsEditsAddsAndDeletesRowsOfAnH2Table() throws Exception {
    // A page size of 10 exceeds the five rows, so all of them show on one page in query order.
    TableResultPanel panel = grid.show(project, "SELECT * FROM T", 10);
    assertEquals(List.of("1", "2", "3", "4", "5"), ids(panel));
    assertEquals("1|Smith, \"Jo\"|12.50|2001-02-03|null", GridFixture.shown(panel).get(0));

    edt(() -> {
      // Column 2 holds the names (the edit below writes NAME through it), so the sorts below order
      // rows by name, and SortReset brings back query order.
      panel.getTable().setRowSelectionInterval(0, 0);
      panel.getTable().setColumnSelectionInterval(2, 2);
      return null;
    });
    assertTrue(perform("Console.TableResult.SortAsc", panel));
    assertEquals(List.of("2", "1", "4", "5", "3"), ids(panel));
    assertTrue(perform("Console.TableResult.SortDesc", panel));
    assertEquals(List.of("3", "5", "4", "1", "2"), ids(panel));
    assertTrue(perform("Console.TableResult.SortReset", panel));
    assertEquals(List.of("1", "2", "3", "4", "5"), ids(panel));

    // A cell edited in the grid is written to the table, and the grid reloads it.
    edt(() -> {
      // After SortReset, row 2 is ID 3; the edit is written to the database, and waitReady lets
      // the grid reload before the query checks it.
      panel.getTable().setValueAt("Changed", 2, 2);
      return null;
    });
    waitReady(panel);
    assertEquals(List.of("Changed"), grid.query("SELECT NAME FROM T WHERE ID = 3"));
    assertEquals("3|Changed|-3.25|null|tab\there", GridFixture.shown(panel).get(2));

    // A new row is inserted once the user leaves it.
    assertTrue(perform("Console.TableResult.AddRow", panel));
    edt(() -> {
      // Row 5 is the new empty row after the five existing ones, and column 1 holds the ID;
      // selecting row 0 moves off the new row, which triggers the insert.
      panel.getTable().setValueAt(6, 5, 1);
      panel.getTable().setValueAt("new", 5, 2);
      panel.getTable().setRowSelectionInterval(0, 0);
      return null;
    });
    waitReady(panel);
    // The cells that were never set are stored as null.
    assertEquals(List.of("6|new|null|null|null"), grid.query("SELECT * FROM T WHERE ID = 6"));

    edt(() -> {
      panel.getTable().setRowSelectionInterval(5, 5);
      panel.getTable().setColumnSelectionInterval(1, 1);
      return null;
    });
    // DeleteRows asks for confirmation; the test dialog answers OK without showing anything.
    Messages.setTestDialog(Messages.TestDialog.OK);
    assertTrue(perform("Console.TableResult.DeleteRows", panel));
    waitReady(panel);
    assertEquals(List.of(), grid.query("SELECT * FROM T WHERE ID = 6"));
    assertEquals(List.of("1", "2", "3", "4", "5"), ids(panel));
  }

  @Test
  void pagesStopAtTheFirstAndTheLastRow() throws Exception {
    // Page size 2 over five rows gives the pages 1–2, 3–4 and 5.
    TableResultPanel panel = grid.show(project, "SELECT ID, NAME FROM T ORDER BY ID", 2);
    assertEquals(List.of("1", "2"), ids(panel));
    // On the first page, PreviousPage and FirstPage are disabled, so perform returns false.
    assertFalse(perform("Console.TableResult.PreviousPage", panel));
    assertFalse(perform("Console.TableResult.FirstPage", panel));
    page("NextPage", panel);
    assertEquals(List.of("3", "4"), ids(panel));
    page("NextPage", panel);
    assertEquals(List.of("5"), ids(panel));
    // The total is read on the Swing thread; it is 5 once the last page has been reached.
    assertEquals(5, (int)edt(panel::getTotal));
    assertFalse(perform("Console.TableResult.NextPage", panel));
    assertFalse(perform("Console.TableResult.LastPage", panel));
    page("PreviousPage", panel);
    assertEquals(List.of("3", "4"), ids(panel));
    page("FirstPage", panel);
    assertEquals(List.of("1", "2"), ids(panel));
    // LastPage shows the last two rows (4 and 5), not the short page holding only 5, so NextPage
    // is still disabled afterwards.
    page("LastPage", panel);
    assertEquals(List.of("4", "5"), ids(panel));
    assertFalse(perform("Console.TableResult.NextPage", panel));

    // A page as large as the result leaves nothing to page to.
    TableResultPanel all = grid.show(project, "SELECT ID, NAME FROM T ORDER BY ID", 5);
    assertEquals(List.of("1", "2", "3", "4", "5"), ids(all));
    for (String action : new String[]{"FirstPage", "PreviousPage", "NextPage", "LastPage"}) {
      assertFalse(perform("Console.TableResult." + action, all), action);
    }
  }
}

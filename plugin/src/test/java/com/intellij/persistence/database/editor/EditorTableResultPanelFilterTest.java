/*
 * Opens table T in a result grid and checks the query text the panel runs as a filter and sorts
 * are added, along with the rows each query shows. filter types a condition into the panel's
 * filter field and reloads on the EDT. sort selects a cell in one column and runs a sort action.
 * ids reads the leading field of every shown row. Each helper waits for the panel to be ready, so
 * the next assertion sees the finished reload. The refused filter is checked last, against the
 * rows and query left by the sorts.
 */
package com.intellij.persistence.database.editor;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.ide.DataManager;
import com.intellij.persistence.run.GridFixture;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.ui.UIUtil;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import javax.swing.JEditorPane;
import javax.swing.JWindow;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import static com.intellij.persistence.run.GridFixture.edt;
import static com.intellij.persistence.run.GridFixture.perform;
import static com.intellij.persistence.run.GridFixture.waitReady;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The WHERE and ORDER BY that the table's grid adds to its query, and a filter the database refuses. */
class EditorTableResultPanelFilterTest {
  private static List<String> ids(TableResultPanel panel) throws Exception {
    List<String> ids = new ArrayList<>();
    // The id is the row text up to its first '|', so a row "3|..." gives "3"; a row with no '|'
    // makes indexOf return -1 and substring throw.
    for (String row : GridFixture.shown(panel)) ids.add(row.substring(0, row.indexOf('|')));
    return ids;
  }

  private static void filter(TableResultPanel panel, String filter) throws Exception {
    edt(() -> {
      panel.getFiltersField().setText(filter);
      // reloadWithFilter reads the text just set on the field; the trailing space in "AMOUNT > 5 "
      // does not reach the query, which must end in "WHERE AMOUNT > 5".
      return panel.reloadWithFilter(panel.getFiltersField());
    });
    waitReady(panel);
  }

  private static void sort(TableResultPanel panel, int column, String action) throws Exception {
    edt(() -> {
      // One cell, row 0 in the given column, is selected so the action runs with that column
      // current; perform must report that it ran.
      panel.getTable().setRowSelectionInterval(0, 0);
      panel.getTable().setColumnSelectionInterval(column, column);
      return null;
    });
    assertTrue(perform(action, panel));
    waitReady(panel);
  }

  @Test
  void filtersAndSortsByTheQueryItRuns() throws Exception {
    ProjectImpl project = HostFixture.openProject();
    GridFixture grid = GridFixture.create(project);
    try {
      TableResultPanel panel = grid.openTable(project, "T");
      // The unfiltered query is captured once, and every later expectation is this exact text with
      // clauses appended.
      String select = edt(panel::getQueryText);
      assertEquals(List.of("1", "2", "3", "4", "5"), ids(panel));

      filter(panel, "AMOUNT > 5 ");
      assertEquals(select + " WHERE AMOUNT > 5", edt(panel::getQueryText));
      assertEquals(List.of("1", "2"), ids(panel));

      edt(() -> {
        // The sorting mode is switched to by-query before sorting, so a sort shows up as ORDER BY
        // in the query text instead of only reordering the grid.
        ToggleAction byQuery = (ToggleAction)ActionManager.getInstance().getAction("Console.TableResult.SortingMode");
        byQuery.setSelected(AnActionEvent.createFromDataContext("", null, DataManager.getInstance().getDataContext(panel.getTable())), true);
        return null;
      });
      waitReady(panel);
      filter(panel, "AMOUNT >= 0");
      // The descending sort on column 3 is applied first and becomes the leading ORDER BY key,
      // AMOUNT DESC; the later ascending sort on column 1 follows as ID ASC and only orders ties.
      sort(panel, 3, "Console.TableResult.SortDesc");
      sort(panel, 1, "Console.TableResult.SortAsc");
      assertEquals(select + " WHERE AMOUNT >= 0 ORDER BY AMOUNT DESC, ID ASC", edt(panel::getQueryText));
      assertEquals(List.of("1", "2", "5", "4"), ids(panel));

      // A filter the database refuses leaves the rows and shows the database's message at the filter.
      filter(panel, "AMOUNT >>> 1");
      String balloon = null;
      // Polls up to 50 times at 100 ms, about five seconds, for a showing JWindow that holds a
      // JEditorPane, and takes that pane's whole document text.
      for (int i = 0; i < 50 && balloon == null; i++) {
        Thread.sleep(100);
        balloon = edt(() -> {
          for (Window w : Window.getWindows()) {
            JEditorPane text = w instanceof JWindow && w.isShowing() ? UIUtil.findComponentOfType(((JWindow)w).getRootPane(), JEditorPane.class) : null;
            if (text != null) return text.getDocument().getText(0, text.getDocument().getLength());
          }
          return null;
        });
      }
      assertTrue(balloon != null && balloon.contains("Syntax error in SQL statement"), balloon);
      // The rows are still those of the last accepted query, with its filter and both sort keys.
      assertEquals(List.of("1", "2", "5", "4"), ids(panel));
    }
    finally {
      // The grid is closed in finally, so a failed assertion still releases it.
      grid.close(project);
    }
  }
}

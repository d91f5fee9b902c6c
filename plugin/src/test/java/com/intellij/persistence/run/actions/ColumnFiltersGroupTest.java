package com.intellij.persistence.run.actions;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.persistence.run.GridFixture;
import com.intellij.persistence.run.ui.TableResultPanel;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.intellij.persistence.run.GridFixture.edt;
import static com.intellij.persistence.run.GridFixture.waitReady;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** "Filter by" on a cell of the table's grid: a filter of the cell's value is applied, a template waits in the field. */
class ColumnFiltersGroupTest {
  /** Performs the "Filter by" entry of the given text on the cell. */
  private static void filterBy(TableResultPanel panel, int row, int column, String text) throws Exception {
    edt(() -> {
      panel.getTable().setRowSelectionInterval(row, row);
      panel.getTable().setColumnSelectionInterval(column, column);
      AnActionEvent e = AnActionEvent.createFromDataContext("EditorPopup", null, DataManager.getInstance().getDataContext(panel.getTable()));
      List<String> texts = new ArrayList<>();
      for (AnAction a : ((ActionGroup)ActionManager.getInstance().getAction("Console.TableResult.ColumnFilters")).getChildren(e)) {
        String t = a.getTemplatePresentation().getText();
        texts.add(t);
        if (text.equals(t)) {
          a.actionPerformed(e);
          return null;
        }
      }
      throw new AssertionError(text + " not in " + texts);
    });
    waitReady(panel);
  }

  @Test
  void filtersByTheValueOfTheSelectedCell() throws Exception {
    ProjectImpl project = HostFixture.openProject();
    GridFixture grid = GridFixture.create(project);
    try {
      TableResultPanel panel = grid.openTable(project, "T");
      filterBy(panel, 2, 2, "NAME = 'plain'");
      assertEquals(List.of("3|plain|-3.25|null|tab\there"), GridFixture.shown(panel));

      // A template without a value goes into the filter field for the user to finish; the rows stay.
      filterBy(panel, 0, 1, "ID > ...");
      assertEquals("ID > ", edt(() -> panel.getFiltersField().getText()));
      assertEquals(1, GridFixture.shown(panel).size());
    }
    finally {
      grid.close(project);
    }
  }
}

/*
 * Adds a toggle that switches whether a table result panel sorts by reloading its query with ORDER
 * BY. The checked state is read from and written to the panel found in the event's data context.
 * Each change resets the table's row sorter and then reloads the panel with its current filters.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.persistence.database.editor.EditorTableResultPanel;
import com.intellij.persistence.run.ui.TableResultPanel;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;

public class ToggleSortingModeAction extends ToggleAction implements DumbAware {

  public ToggleSortingModeAction() {
    super("Sort via ORDER BY");
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    final TableResultPanel panel = TableResultPanel.getTableResultPanel(e.getDataContext());

    // Visibility is set here, not in a separate update, because the toggle's state check runs
    // whenever the action is refreshed; only editor result panels show it.
    e.getPresentation().setEnabledAndVisible(panel instanceof EditorTableResultPanel);

    return panel != null && panel.isSortViaOrderBy();
  }

  public void setSelected(AnActionEvent e, boolean state) {
    final TableResultPanel panel = TableResultPanel.getTableResultPanel(e.getDataContext());

    if (panel != null) {
      panel.setSortViaOrderBy(state);

      final RowSorter<? extends TableModel> sorter = panel.getTable().getRowSorter();
      if (sorter != null) {
        // The sorting mode has changed, so the sorter is told its model structure changed and must
        // rebuild before the reload refills the table.
        sorter.modelStructureChanged();
      }

      panel.reloadWithFilters(this);
    }
  }
}

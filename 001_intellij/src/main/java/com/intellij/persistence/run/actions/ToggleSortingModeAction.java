/*
 * A toggle for a result panel's ORDER BY sorting mode. Its state is read from the panel. Changing
 * it stores the flag, tells the table's row sorter that the model structure changed, and reloads
 * the panel.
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
    TableResultPanel panel = TableResultPanel.getTableResultPanel(e.getDataContext());
    // Enabled and visible only for an EditorTableResultPanel, although the selected state is read
    // from any panel.
    e.getPresentation().setEnabledAndVisible(panel instanceof EditorTableResultPanel);
    return panel != null && panel.isSortViaOrderBy();
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    final TableResultPanel panel = TableResultPanel.getTableResultPanel(e.getDataContext());
    if (panel == null) return;
    panel.setSortViaOrderBy(state);
    final RowSorter<? extends TableModel> rowSorter = panel.getTable().getRowSorter();
    // Tells the sorter its model was replaced, so it does not keep sort state tied to the old
    // model.
    if (rowSorter != null) rowSorter.modelStructureChanged();

    // Reloads so the rows are fetched again under the new sorting mode.
    panel.reloadWithFilter(this);
  }

}

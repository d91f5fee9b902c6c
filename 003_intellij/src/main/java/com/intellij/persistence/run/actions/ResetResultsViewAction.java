/*
 * Restores a result table's columns to their original layout. The action is enabled only when the
 * current layout differs from that original. update runs three checks in order: a column param
 * with a non-zero sort order or a disabled column; a column count that differs from the original
 * column infos; and any view column whose model index differs from its position. actionPerformed
 * leaves the actual reset to the panel's resetColumns.
 */
package com.intellij.persistence.run.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Toggleable;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.ui.FilteredListTableModel;
import com.intellij.persistence.run.ui.TableResultPanel;

import javax.swing.table.TableColumnModel;

public class ResetResultsViewAction extends AnAction implements Toggleable {
  public ResetResultsViewAction() {
    super(null, null, AllIcons.Actions.Reset);
  }

  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.getTableResultPanel(e.getDataContext());
    boolean enabled = false;
    if (resultPanel != null) {
      enabled = false;
      for (TableResultPanel.Params params : resultPanel.getColumnParams().values()) {
        if (params.order != 0 || !params.enabled) enabled = true;
      }
      if (!enabled) {
        FilteredListTableModel<TabularDataHandler.Row> dataModel = resultPanel.getTableModel();
        // A hidden or added column changes the count. That already enables the action, so the
        // reorder scan is skipped.
        if (dataModel.getColumnInfos().length != dataModel.getOriginalColumnInfos().length) enabled = true;
        else {
          TableColumnModel columnModel = resultPanel.getTable().getColumnModel();
          for (int i = 0; i < columnModel.getColumnCount(); i++) {
            // Example: dragging column 0 to position 2 leaves model index 1 at position 0. Since 1
            // != 0, the action is enabled.
            if (columnModel.getColumn(i).getModelIndex() != i) enabled = true;
          }
        }
      }
    }
    e.getPresentation().setEnabled(enabled);
  }

  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.getTableResultPanel(e.getDataContext());
    if (resultPanel == null) return;
    resultPanel.resetColumns();
  }
}

package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.ui.TableUtil;

import javax.swing.JTable;

/**
 * Starts editing the selected cell of a result table, as Enter does ("Console.TableResult.EditValue").
 */
public class EditValueAction extends AnAction implements DumbAware {

  public void update(AnActionEvent e) {
    final JTable table = getTable(e);
    e.getPresentation().setEnabled(table != null && table.getSelectedRow() >= 0 && table.getSelectedColumn() >= 0 &&
                                   table.isCellEditable(table.getSelectedRow(), table.getSelectedColumn()));
  }

  public void actionPerformed(AnActionEvent e) {
    final JTable table = getTable(e);
    if (table != null) TableUtil.editCellAt(table, table.getSelectedRow(), table.getSelectedColumn());
  }

  private static JTable getTable(AnActionEvent e) {
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    return resultPanel == null ? null : resultPanel.getTable();
  }
}

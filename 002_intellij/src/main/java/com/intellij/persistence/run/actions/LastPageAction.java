/*
 * Toolbar action that moves a result panel to its last page; it is enabled while the panel is
 * ready and its page ends before the total row count.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.persistence.run.ui.TableResultPanel;

import icons.DatabaseIcons;

public class LastPageAction extends DumbAwareAction {
  public LastPageAction() {
    super(null, null, DatabaseIcons.Play_last);
  }

  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    e.getPresentation().setEnabled(resultPanel != null && resultPanel.isReady() && resultPanel.getPageEnd() < resultPanel.getTotal());
  }

  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (resultPanel == null) return;
    int pageSize = resultPanel.getPageSize();
    // reload receives the negated page size, or -100 when the size is zero or less; for example, a
    // page size of 50 gives reload(-50, true).
    resultPanel.reload(-(pageSize > 0 ? pageSize : 100), true);
  }
}

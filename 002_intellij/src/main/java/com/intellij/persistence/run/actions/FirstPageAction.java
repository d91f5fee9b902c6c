/*
 * Toolbar action that reloads a result panel from row 1; it is enabled only while the panel is
 * ready and its current page starts after row 1.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.persistence.run.ui.TableResultPanel;

import icons.DatabaseIcons;

public class FirstPageAction extends DumbAwareAction {
  public FirstPageAction() {
    super(null, null, DatabaseIcons.Play_first);
  }

  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    e.getPresentation().setEnabled(resultPanel != null && resultPanel.isReady() && resultPanel.getPageStart() > 1);
  }

  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (resultPanel == null) return;
    resultPanel.reload(1, true);
  }
}

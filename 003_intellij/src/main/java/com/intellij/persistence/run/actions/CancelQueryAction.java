/*
 * Action that stops the queries of an editor-backed result panel, whose data loader it treats as a
 * JdbcEngine. It is shown only for EditorTableResultPanel instances and enabled while the engine's
 * busy count is above zero. When triggered, it first tries to cancel pending requests and
 * terminates the engine if that call returns false.
 */
package com.intellij.persistence.run.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.editor.EditorTableResultPanel;
import com.intellij.persistence.run.ui.TableResultPanel;

public class CancelQueryAction extends DumbAwareAction {
  public CancelQueryAction() {
    super(null, null, AllIcons.Actions.Suspend);
  }

  @Override
  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    boolean visible = resultPanel instanceof EditorTableResultPanel;
    e.getPresentation().setVisible(visible);
    // The cast is reached only when visible is true, because && stops at a false left side.
    e.getPresentation().setEnabled(visible && ((JdbcEngine)resultPanel.getDataLoader()).getBusyCount() > 0);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (!(resultPanel instanceof EditorTableResultPanel)) return;
    JdbcEngine engine = (JdbcEngine)resultPanel.getDataLoader();
    if(!engine.cancelPendingRequests()) engine.terminate();
  }
}

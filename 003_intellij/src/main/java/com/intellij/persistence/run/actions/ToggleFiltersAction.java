/*
 * Toolbar toggle that shows or hides a result panel's filter panel. It is available only when the
 * panel is an EditorTableResultPanel. update sets the selected state from isFiltersPanelVisible,
 * so the button looks pressed while the filter panel is shown. actionPerformed asks the panel to
 * toggle it.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Toggleable;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.persistence.database.editor.EditorTableResultPanel;
import com.intellij.persistence.run.ui.TableResultPanel;

import icons.DatabaseIcons;

public class ToggleFiltersAction extends DumbAwareAction implements Toggleable {
  
  public ToggleFiltersAction() {
    super(null, null, DatabaseIcons.FilterAndOrder);
  }

  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.getTableResultPanel(e.getDataContext());
    boolean enabled = resultPanel instanceof EditorTableResultPanel;
    e.getPresentation().setEnabledAndVisible(enabled);
    // enabled is tested first, so isFiltersPanelVisible is never called on a null panel or one of
    // another type.
    e.getPresentation().putClientProperty(SELECTED_PROPERTY, enabled && resultPanel.isFiltersPanelVisible());
  }

  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.getTableResultPanel(e.getDataContext());
    if (!(resultPanel instanceof EditorTableResultPanel)) return;
    resultPanel.toggleFiltersPanel();
  }
}

/*
 * Toolbar toggle that opens a dialog for per-column filters and ordering on a table editor's
 * result panel. update shows it only for an EditorTableResultPanel that is not inside a query
 * console, and enables it only when the panel has columns. It is marked selected when any column
 * has a non-empty filter. actionPerformed passes the panel's current params to the dialog and
 * writes the edited params back only when OK is pressed.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Toggleable;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.editor.EditorTableResultPanel;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.ui.FiltersAndOrderingDialog;
import com.intellij.persistence.run.ui.TableResultPanel;

import icons.DatabaseIcons;

public class FiltersAndOrderingAction extends AnAction implements Toggleable {
  public FiltersAndOrderingAction() {
    super(null, null, DatabaseIcons.FilterAndOrder);
  }

  public void update(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    // The console lookup is skipped when there is no panel.
    AbstractQueryLanguageConsole console = resultPanel == null ? null : AbstractQueryLanguageConsole.getConsole(e);
    boolean visible = console == null && resultPanel instanceof EditorTableResultPanel;
    boolean enabled = visible && resultPanel.getColumns().length != 0;
    e.getPresentation().setEnabled(enabled);
    e.getPresentation().setVisible(visible);
    if (!enabled) return;
    boolean selected = false;
    // Only a filter marks the toggle selected; ordering alone leaves it unselected.
    for (FiltersAndOrderingDialog.Params params : resultPanel.getColumnParams().values()) {
      if (StringUtil.isNotEmpty(params.filter)) {
        selected = true;
        break;
      }
    }
    e.getPresentation().putClientProperty(SELECTED_PROPERTY, selected);
  }

  public void actionPerformed(AnActionEvent e) {
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (!(resultPanel instanceof EditorTableResultPanel) || resultPanel.getColumns().length == 0) return;
    TabularDataHandler.Column[] columns = resultPanel.getColumns();
    FiltersAndOrderingDialog dialog = new FiltersAndOrderingDialog(resultPanel, resultPanel.getDatabaseTable(), columns);
    dialog.setColumnParams(resultPanel.getColumnParams());
    dialog.show();
    if (DialogWrapper.OK_EXIT_CODE == dialog.getExitCode()) {
      ((EditorTableResultPanel)resultPanel).setColumnParams(dialog.getColumnParams());
    }
  }
}

/*
 * Opens the data-source settings dialog from an action, preselecting the data source around the
 * PSI element in the event's data context. The static opener can also be called directly with a
 * project and an optional data source. The Global and View subclasses differ only in when the
 * action is enabled and visible.
 */
package com.intellij.persistence.database.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.DatabaseDataKeys;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.view.ui.DataSourcesEditDialog;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ManageDataSourcesAction extends AnAction implements DumbAware {
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    if (project == null) return;
    final DataContext context = e.getDataContext();
    final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(context);
    // Non-strict lookup: the element itself counts if it is a data source; otherwise the nearest
    // enclosing one is used, or null when there is none.
    openDataSourceSettings(project, PsiTreeUtil.getParentOfType(element, DbDataSourceElement.class, false));
  }

  public static void openDataSourceSettings(@NotNull Project project, @Nullable DbDataSourceElement dataSource) {
    final DbPsiFacade facade = DbPsiFacade.getInstance(project);
    DataSourcesEditDialog.showDataSourcesEditor(facade, dataSource, false);
  }

  public static class Global extends ManageDataSourcesAction {
    @Override
    public void update(AnActionEvent e) {
      // Shown wherever a project is available, whatever is selected.
      e.getPresentation().setEnabledAndVisible(e.getProject() != null);
    }
 }

  public static class View extends ManageDataSourcesAction {
    @Override
    public void update(AnActionEvent e) {
      final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
      final DbPsiFacade facade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
      final DbDataSourceElement dataSource = PsiTreeUtil.getParentOfType(element, DbDataSourceElement.class, false);
      // Needs a facade in the data context and a selection inside a data source; outside toolbars
      // the selection must be the data source itself, not a child of it.
      final boolean enabled = facade != null && dataSource != null &&
                              (element == dataSource ||
                               ActionPlaces.isToolbarPlace(e.getPlace()));
      e.getPresentation().setEnabledAndVisible(enabled);
    }
  }
}

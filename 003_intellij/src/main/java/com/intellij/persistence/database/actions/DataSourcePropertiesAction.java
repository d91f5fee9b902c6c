/*
 * An action that opens the data source editor for a selected data source element. update enables
 * it only when the context's PSI element is a DbDataSourceElement, and hides it in popup menus
 * otherwise. actionPerformed checks the element again, takes the DbPsiFacade from the data context
 * and opens the editor on that data source, doing nothing if either is missing.
 */
package com.intellij.persistence.database.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.persistence.DatabaseDataKeys;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.view.ui.DataSourcesEditDialog;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformIcons;

public class DataSourcePropertiesAction extends AnAction implements DumbAware {
  public DataSourcePropertiesAction() {
    super(DatabaseMessages.message("action.name.local.data.source.properties"),
          DatabaseMessages.message("action.description.edit.local.datasource.properties"),
          PlatformIcons.PROPERTIES_ICON);
  }

  public void update(AnActionEvent e) {
    PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
    // This flag also drives the enabled state. With a table selected, the action is hidden in a
    // popup but shown disabled on a toolbar.
    boolean visible = psiElement instanceof DbDataSourceElement;
    e.getPresentation().setEnabled(visible);

    // outside popups the action stays visible even when disabled
    e.getPresentation().setVisible(visible || !ActionPlaces.isPopupPlace(e.getPlace()));
  }

  public void actionPerformed(AnActionEvent e) {
    PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
    // The type is checked again before the cast below, independently of update.
    if (!(psiElement instanceof DbDataSourceElement)) return;

    DbPsiFacade element = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
    if (element == null) return;

    // The facade comes from the data context rather than from a project lookup.
    DataSourcesEditDialog.showDataSourcesEditor(element, (DbDataSourceElement)psiElement, false);
  }
}

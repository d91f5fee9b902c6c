/*
 * Opens the data sources editor for the data source element in the current context. update and
 * actionPerformed read the same two values from the data context: the PSI element and the
 * DbPsiFacade. Both apply the same test, so the action only acts when update would have enabled
 * it.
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
    super(DatabaseMessages.message("action.name.local.data.source.properties"), DatabaseMessages.message("action.description.edit.local.datasource.properties"), PlatformIcons.PROPERTIES_ICON);
  }

  public void update(AnActionEvent e) {
    final PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
    DbPsiFacade dbPsiFacade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
    // Enabled only when the element is a data source and a facade is present.
    boolean visible = psiElement instanceof DbDataSourceElement && dbPsiFacade != null;
    e.getPresentation().setEnabled(visible);
    // In popup menus a disabled action is hidden. In other places, such as toolbars, it stays
    // visible but greyed out.
    e.getPresentation().setVisible(visible || !ActionPlaces.isPopupPlace(e.getPlace()));
  }

  public void actionPerformed(AnActionEvent e) {
    final PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
    final DbPsiFacade dbPsiFacade = DatabaseDataKeys.DB_PSI_FACADE.getData(e.getDataContext());
    if (psiElement instanceof DbDataSourceElement && dbPsiFacade != null) {
      DataSourcesEditDialog.showDataSourcesEditor(dbPsiFacade, (DbDataSourceElement)psiElement, false);
    }
  }
}

/*
 * An action that opens a JDBC console for the data source that owns the selected database element.
 * update keeps it visible for elements backed by a LocalDataSource, and on toolbars. It enables
 * the action only when such a local source exists and DbImplUtil reports that it can be connected
 * to. actionPerformed opens the console file for the element's data source through
 * DatabaseEditorHelper.
 */
package com.intellij.persistence.database.actions;

import com.intellij.icons.AllIcons;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.editor.DatabaseEditorHelper;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.psi.PsiElement;

public class OpenConsoleAction extends AnAction implements DumbAware {
  public OpenConsoleAction() {
    super(DatabaseMessages.message("action.text.open.jdbc.console"), null, AllIcons.RunConfigurations.Ql_console);
  }

  public void update(AnActionEvent e) {
    PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
    // Only a LocalDataSource delegate counts. An element of any other kind of source leaves the
    // action hidden in menus and disabled on toolbars.
    Object dataSource = psiElement instanceof DbElement ? ((DbElement)psiElement).getDataSource().getDelegate() : null;
    LocalDataSource localDataSource = dataSource instanceof LocalDataSource ? (LocalDataSource)dataSource : null;
    e.getPresentation().setVisible(localDataSource != null || ActionPlaces.isToolbarPlace(e.getPlace()));
    e.getPresentation().setEnabled(localDataSource != null && DbImplUtil.canConnectTo(localDataSource));
  }

  public void actionPerformed(AnActionEvent e) {
    PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
    // Only the DbElement type is checked here; the local-source and connectivity checks from
    // update are not repeated.
    if (!(psiElement instanceof DbElement)) return;

    DbDataSourceElement dataSource = ((DbElement)psiElement).getDataSource();
    DatabaseEditorHelper.openConsoleFile(dataSource, null);
  }
}

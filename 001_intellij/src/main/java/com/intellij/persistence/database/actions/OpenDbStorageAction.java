/*
 * Shows the data sources behind a DbStorageFileType file in the database view. It first looks for
 * an existing local data source whose URL ends with the file's path. If there is none, every DB
 * manager is asked to create data sources from the file. Whatever is found or created is selected
 * in DatabaseView with focus requested.
 */
package com.intellij.persistence.database.actions;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.DbStorageFileType;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbPsiManager;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

public class OpenDbStorageAction extends DumbAwareAction {
  public void update(final AnActionEvent e) {
    final Project project = getEventProject(e);
    final VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
    // Only enabling is set here; the action stays visible even when disabled.
    final boolean enabled = project != null && virtualFile != null && virtualFile.getFileType() instanceof DbStorageFileType;
    e.getPresentation().setEnabled(enabled);
  }

  public void actionPerformed(final AnActionEvent e) {
    final Project project = getEventProject(e);
    final VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
    // Repeats the update check, because actionPerformed reads its own values from the data
    // context.
    if (project != null && virtualFile != null && virtualFile.getFileType() instanceof DbStorageFileType) {
      final DbPsiFacade facade = DbPsiFacade.getInstance(project);
      final DbDataSourceElement dataSource = findDataSourceByFile(facade, virtualFile);
      final List<DbDataSourceElement> dataSources;
      if (dataSource != null) {
        dataSources = Collections.singletonList(dataSource);
      }
      else {
        // Collects the data sources every manager creates for this file. If none creates any,
        // select is called with an empty array.
        dataSources = ContainerUtil.newArrayList();
        for (DbPsiManager dbElementsManager : facade.getDbManagers()) {
          dataSources.addAll(dbElementsManager.createDataSourceByFiles(Collections.singletonList(virtualFile)));
        }
      }
      DatabaseView.select(project, true, dataSources.toArray(new DbElement[dataSources.size()]));
    }
  }

  /**
   * Considers only LocalDataSource delegates that have a non-blank URL and a driver whose
   * supported parameters include "file". It returns the first whose URL ends with the file's full
   * path, or null.
   */
  private static DbDataSourceElement findDataSourceByFile(final DbPsiFacade facade, VirtualFile virtualFile) {
    for (DbDataSourceElement dataSource : facade.getDataSources()) {
      final Object delegate = dataSource.getDelegate();
      if (!(delegate instanceof LocalDataSource)) {
        continue;
      }
      final LocalDataSource localDataSource = (LocalDataSource)delegate;
      if (StringUtil.isEmptyOrSpaces(localDataSource.getUrl())) {
        continue;
      }
      final DatabaseDriver driver = localDataSource.getDatabaseDriver();
      if (driver == null || !driver.getSupportedParameters().contains("file")) {
        continue;
      }
      // A plain suffix test, so any URL ending in the file's full path matches, whatever comes
      // before it.
      if (localDataSource.getUrl().endsWith(virtualFile.getPath())) {
        return dataSource;
      }
    }
    return null;
  }
}

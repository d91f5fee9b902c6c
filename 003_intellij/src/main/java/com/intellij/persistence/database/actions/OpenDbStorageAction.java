/*
 * Opens a database storage file in the database view, and is the action DatabaseActionPromoter
 * favors in IDE views. update enables it only for a project together with a file whose type is
 * DbStorageFileType. actionPerformed looks for an existing data source whose URL points at the
 * file and selects it. If none exists, it asks each DbPsiManager to create data sources for the
 * file and selects all of them.
 */
package com.intellij.persistence.database.actions;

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
    Project project = getEventProject(e);
    VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
    // Only the enabled state is set; visibility is left to the defaults.
    boolean enabled = project != null && file != null && file.getFileType() instanceof DbStorageFileType;
    e.getPresentation().setEnabled(enabled);
  }

  public void actionPerformed(final AnActionEvent e) {
    Project project = getEventProject(e);
    final VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
    // The same conditions as update are checked again before anything is created.
    if (project == null || file == null || !(file.getFileType() instanceof DbStorageFileType)) return;

    DbPsiFacade facade = DbPsiFacade.getInstance(project);

    final DbDataSourceElement existing = findDataSourceByFile(facade, file);

    final List<DbDataSourceElement> toSelect;
    // An existing match is selected on its own, so opening the same file again creates no
    // duplicate source.
    if (existing != null) {
      toSelect = Collections.singletonList(existing);
    }
    else {
      toSelect = ContainerUtil.newArrayList();
      // Every manager may contribute sources, and all of their results are selected together.
      for (DbPsiManager manager : facade.getDbManagers()) {
        toSelect.addAll(manager.createDataSourceByFiles(Collections.singletonList(file)));
      }
    }

    DatabaseView.select(project, true, toSelect.toArray(new DbElement[toSelect.size()]));
  }

  private static DbDataSourceElement findDataSourceByFile(DbPsiFacade facade, VirtualFile file) {
    // The first matching data source wins, in the order returned by getDataSources.
    for (DbDataSourceElement dataSource : facade.getDataSources()) {
      Object delegate = dataSource.getDelegate();

      if (delegate instanceof LocalDataSource) {
        LocalDataSource localDataSource = (LocalDataSource)delegate;

        // All four conditions must hold: a non-blank URL, a driver, a driver that lists a "file"
        // parameter, and a URL ending with the file's path. For example, URL "jdbc:x:/data/app.db"
        // matches a file whose path is "/data/app.db".
        if (!StringUtil.isEmptyOrSpaces(localDataSource.getUrl()) &&
            localDataSource.getDatabaseDriver() != null &&
            localDataSource.getDatabaseDriver().getSupportedParameters().contains("file") &&
            localDataSource.getUrl().endsWith(file.getPath())) {

          return dataSource;
        }
      }
    }

    return null;
  }
}

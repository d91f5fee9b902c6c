/*
 * Exposes database elements and consoles as virtual files whose paths carry an element type, a
 * project's location hash, a data source id and a name. findFileByPath parses such a path,
 * resolves the project through a map filled as projects open, checks that the data source exists,
 * then builds and caches a file object. getPath produces the same format that findFileByPath
 * parses. The listener set up by initListener keeps the project map current, and closing any
 * project clears the whole file cache. dataSourceUpdated pushes a data source's read-only flag
 * onto its cached files.
 */
package com.intellij.persistence.database.vfs;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.ex.dummy.DummyFileSystem;
import com.intellij.persistence.database.editor.DatabaseEditorHelper;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElementType;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.HashMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseVirtualFileSystem extends DummyFileSystem {

  /**
   * Paths are PATH_PREFIX + type + PROTOCOL_SEPARATOR + project hash + '/' + data source id + '/'
   * + name, as built by getPath.
   */
  @NonNls private static final String PROTOCOL = "dbDummy";
  @NonNls private static final String PATH_PREFIX = "db";
  @NonNls private static final String PROTOCOL_SEPARATOR = ":/";

  /**
   * Project to location hash; findFileByPath uses the reverse lookup to turn a path's project
   * segment back into a Project.
   */
  private final BidirectionalMap<Project,String> myProject2Id = new BidirectionalMap<Project,String>();
  /**
   * Keyed by the exact path string; entries are dropped all at once when any project closes.
   */
  private final Map<String,VirtualFile> myCachedFiles = new HashMap<String, VirtualFile>();

  private ProjectManagerAdapter myProjectManagerListener = null;

  public static DatabaseVirtualFileSystem getDatabaseFileSystem() {
    return (DatabaseVirtualFileSystem)VirtualFileManager.getInstance().getFileSystem(PROTOCOL);
  }

  @Nullable
  public VirtualFile createRoot(final String name) {
    // This file system offers no roots.
    return null;
  }

  public void initListener() {
    // On the first call, or on every call in unit test mode, the cache and project map are rebuilt
    // from the currently open projects.
    if (myProjectManagerListener == null || ApplicationManager.getApplication().isUnitTestMode()) {
      myCachedFiles.clear();
      myProject2Id.clear();
      Project[] projects = ProjectManager.getInstance().getOpenProjects();
      for (Project project : projects) {
        onProjectOpened(project);
      }
    }
    // The listener itself is registered only once, even when the block above runs again.
    if (myProjectManagerListener == null) {
      myProjectManagerListener = new ProjectManagerAdapter() {
        @Override
        public void projectOpened(final Project project) {
          onProjectOpened(project);
        }

        @Override
        public void projectClosed(final Project project) {
          onProjectClosed(project);
        }
      };
      ProjectManager.getInstance().addProjectManagerListener(myProjectManagerListener);
    }
  }

  public void onProjectClosed(Project project) {
    // The cache holds files of every project, so all of them are discarded, not only the closing
    // project's.
    myCachedFiles.clear();
    myProject2Id.remove(project);
  }

  public void onProjectOpened(final Project project) {
    myProject2Id.put(project, project.getLocationHash());
    // Installing the editor factory listener is deferred until the project has finished
    // initializing.
    StartupManager.getInstance(project).runWhenProjectIsInitialized(
      new Runnable() {
        @Override
        public void run() {
          DatabaseEditorHelper.installEditorFactoryListener(project);
        }
      });
  }

  public VirtualFile findFileByPath(@NotNull String path) {
    VirtualFile file = myCachedFiles.get(path);
    // A cached file is reused only while still valid; otherwise it is rebuilt below and overwrites
    // the stale entry.
    if (file != null && file.isValid()) {
      return file;
    }

    if (!path.startsWith(PATH_PREFIX)) {
      return null;
    }

    initListener();

    int dotColumnIndex = path.indexOf(PROTOCOL_SEPARATOR);
    // For "dbTable:/H/ds1/users", elementType is "Table", projectId is "H", dataSourceId is "ds1"
    // and name is "users".
    String elementType = path.substring(PATH_PREFIX.length(), dotColumnIndex);
    // "Element" is accepted as an alias for the table type.
    if ("Element".equals(elementType)) elementType = DbElementType.TABLE.getName();

    int projectIdEnd = path.indexOf('/', dotColumnIndex + PROTOCOL_SEPARATOR.length());
    String projectId = path.substring(dotColumnIndex + PROTOCOL_SEPARATOR.length(), projectIdEnd);
    int dataSourceEnd = path.indexOf('/', projectIdEnd + 1);
    if (dataSourceEnd == -1) return null;

    int nameStart = path.lastIndexOf('/');
    // The data source id runs from after the project id up to the last slash, so it may itself
    // contain slashes.
    if (nameStart == -1 || nameStart <= projectIdEnd) return null;

    String name = path.substring(nameStart + 1);
    String dataSourceId = path.substring(projectIdEnd + 1, nameStart);

    List<Project> list = myProject2Id.getKeysByValue(projectId);
    if (list == null) return null;
    // A hash shared by more than one open project is treated as unresolvable.
    if (list.size() > 1) return null;
    Project project = list.get(0);

    DbDataSourceElement dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceId);
    if (dataSource == null) return null;

    if ("-console".equals(elementType)) {
      file = new DatabaseElementVirtualFileImpl.Console(project, dataSourceId, name);
    }
    else {
      file = new DatabaseElementVirtualFileImpl(project, dataSourceId, name, elementType);
      // Writability is copied from the data source's delegate only when that delegate is a
      // DataSource; otherwise it is left as the constructor set it.
      if (dataSource.getDelegate() instanceof DataSource) {
        boolean isReadOnly = ((DataSource)dataSource.getDelegate()).isReadOnly();
        ((DatabaseElementVirtualFileImpl)file).setWritableInner(!isReadOnly);
      }
    }

    myCachedFiles.put(path, file);

    return file;
  }

  public static String getPath(Project project, String dataSourceId, String tableName, String typeName) {
    return PATH_PREFIX + typeName + PROTOCOL_SEPARATOR + project.getLocationHash() + '/' + dataSourceId + '/' + tableName;
  }

  @NotNull
  public String getProtocol() {
    return PROTOCOL;
  }

  public boolean isReadOnly() {
    return false;
  }

  public void renameFile(Object requestor, @NotNull VirtualFile vFile, @NotNull String newName) throws IOException {
    throw new UnsupportedOperationException("renameFile not supported");
  }

  @NotNull
  @Override
  public String extractPresentableUrl(@NotNull String path) {
    // Resolving the path may create and cache a file as a side effect; unresolvable paths fall
    // back to the default presentation.
    VirtualFile file = findFileByPath(path);
    return file != null ? file.getPresentableName() : super.extractPresentableUrl(path);
  }

  public void dataSourceUpdated(LocalDataSource dataSource) {
    // Only a change to read-only is propagated; cached files are never made writable again here.
    if (!dataSource.isReadOnly()) return;
    String id = dataSource.getUniqueId();
    for (VirtualFile file : myCachedFiles.values()) {
      if (!(file instanceof DatabaseElementVirtualFileImpl)) continue;
      // Skips files that are already read-only and files belonging to other data sources.
      if (!file.isWritable() || !Comparing.equal(id, ((DatabaseElementVirtualFileImpl)file).getDataSourceId())) continue;
      ((DatabaseElementVirtualFileImpl)file).setWritable(false);
    }
  }
}

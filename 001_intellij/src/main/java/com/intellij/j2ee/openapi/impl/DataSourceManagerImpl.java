/*
 * Manages a project's data sources by passing list, lookup, add, remove, update and listener calls
 * to a DataSourceStorage that it creates and ties to the project's lifetime. It persists through
 * the platform's state component mechanism. getState wraps the storage's output in one element.
 * loadState reads that element back, then copies VM options from console run configurations, named
 * by "console-mapping" children, into local data sources that have none.
 * importAndRefreshDataSources creates any missing named sources and refreshes metadata for each
 * one. It reports every failure together in a single exception.
 */
package com.intellij.j2ee.openapi.impl;

import com.intellij.j2ee.openapi.ex.DataSourceManagerEx;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceListener;
import com.intellij.javaee.dataSource.DataSourceProvider;
import com.intellij.javaee.dataSource.ErrorHandler;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.dataSource.ServerInstance;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

/**
 * Kept in the project file for file-based projects, or in dataSources.xml under the config
 * directory for directory-based ones.
 */
@State(name = "DataSourceManagerImpl", storages = {
  @Storage(file = "$PROJECT_FILE$"),
  @Storage(file = "$PROJECT_CONFIG_DIR$/dataSources.xml", scheme = StorageScheme.DIRECTORY_BASED)
})
public class DataSourceManagerImpl extends DataSourceManagerEx implements PersistentStateComponent<Element> {
  private final Project myProject;
  private final DataSourceStorage myStorage;

  public DataSourceManagerImpl(Project project) {
    myProject = project;
    // Registering the storage with the project as its parent disposes it when the project is
    // disposed.
    myStorage = new DataSourceStorage(DataSourceStorage.getStorage());
    Disposer.register(project, myStorage);
  }


  @Override
  public List<DataSource> getDataSources() {
    return myStorage.getDataSources();
  }

  @Override
  public void addDataSource(DataSource bean) {
    myStorage.addDataSource(bean);
  }

  @Nullable
  @Override
  public DataSource getDataSourceByName(String name) {
    return myStorage.getDataSourceByName(name);
  }

  @Nullable
  public DataSource getDataSourceByID(String datasourceID) {
    return myStorage.getDataSourceById(datasourceID);
  }

  @Override
  public void removeDataSource(DataSource bean) {
    myStorage.removeDataSource(bean);
  }

  @Override
  public void addDataSourceListener(DataSourceListener listener) {
    myStorage.addDataSourceListener(listener);
  }

  @Override
  public void addDataSourceListener(DataSourceListener listener, Disposable parent) {
    myStorage.addDataSourceListener(listener, parent);
  }

  public void removeDataSourceListener(DataSourceListener listener) {
    myStorage.removeDataSourceListener(listener);
  }


  @Override
  public void updateDataSource(DataSource dataSource) {
    myStorage.updateDataSource(dataSource);
  }

  // Does nothing when configuredNames is null. A failure of one source does not stop the others,
  // because errors are only collected during the loop and thrown once after every source has been
  // tried.
  public void importAndRefreshDataSources(String[] configuredNames,
                                          DataSourceProvider dataSourceProvider,
                                          ServerInstance serverInstance) throws Exception {
    if (configuredNames != null) {
      Set<String> existingNames = DbUtil.getExistingDataSourceNames(myProject);
      // Collecting into a set means a name listed twice in configuredNames is refreshed only once.
      Collection<DataSource> dataSourcestoRefresh = new THashSet<DataSource>();
      for (String configuredName : configuredNames) {
        DataSource datasource;
        if (!existingNames.contains(configuredName)) {
          datasource = dataSourceProvider.createNewDataInstance(myProject, configuredName);
          addDataSource(datasource);
          // Recording the new name sends a later duplicate in the array to the lookup branch, so a
          // second source with that name is not created.
          existingNames.add(configuredName);
        }
        else {
          datasource = getDataSourceByName(configuredName);
        }
        dataSourcestoRefresh.add(datasource);
      }

      // One handler is shared by every refresh, so its summary gathers loader errors and the
      // "refresh failed" lines from all sources.
      final ErrorHandler handler = new ErrorHandler();
      for (DataSource dataSource : dataSourcestoRefresh) {
        if (dataSource.refreshMetaData(myProject, serverInstance, LoaderContext.loadAll(dataSource).setErrorHandler(handler))) {
          // Only sources whose refresh succeeded are written back through the storage.
          updateDataSource(dataSource);
        }
        else {
          handler.addError(dataSource.getName() + " refresh failed", null);
        }
      }
      final String summary = handler.getSummary();
      if (!summary.isEmpty()) {
        throw new Exception(summary);
      }
    }
  }

  public void manageDatasources() {
    // Shows the data sources by navigating to the project-level database element with a focus
    // request.
    DbPsiFacade.getInstance(myProject).getProjectElement().navigate(true);
  }

  @Override
  public long getModificationCount() {
    return myStorage.getModificationCount();
  }

  public DataSourceStorage getStorage() {
    return myStorage;
  }

  @Override
  public Element getState() {
    Element element = new Element("DataSourceManagerImpl");
    myStorage.writeState(myProject, element);
    return element;
  }

  @Override
  public void loadState(Element state) {
    // The storage must be read first so that getDataSourceByID below can find the sources named in
    // the mappings.
    myStorage.readState(myProject, state);

    // Maps each console run configuration name to its VM parameters; if two configurations share a
    // name, the later one wins.
    Map<String, String> name2VMOption = ContainerUtil.newHashMap();
    for (ConsoleRunConfiguration configuration : ConsoleRunConfiguration.getConsoleRunConfigurations(myProject)) {
      name2VMOption.put(configuration.getName(), configuration.VM_PARAMETERS);
    }

    // Each mapping's uuid attribute identifies a data source, and its cfg attribute holds an
    // escaped configuration name. Only local sources whose VM options are blank are filled. If no
    // configuration has that name, the map returns null and null is set.
    for (Element consoleMapping : state.getChildren("console-mapping")) {
      String dsUUid = consoleMapping.getAttributeValue("uuid");
      String cfgName = StringUtil.unescapeStringCharacters(consoleMapping.getAttributeValue("cfg"));
      DataSource ds = getDataSourceByID(dsUUid);
      if (ds instanceof LocalDataSource && StringUtil.isEmptyOrSpaces(((LocalDataSource)ds).getVmOptions())) {
        // search for old console run configuration and copy options if available
        ((LocalDataSource)ds).setVmOptions(name2VMOption.get(cfgName));
      }
    }
  }
}

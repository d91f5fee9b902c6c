/*
 * Project-level registry of data sources that hands list, lookup, listener and modification-count
 * calls to one DataSourceStorage and saves that storage as an XML element through the component
 * state framework. The storage is built in the constructor and tied to the project's lifetime.
 * importAndRefreshDataSources creates any named source the project lacks through a provider,
 * refreshes the metadata of every named source and turns all failures into a single exception.
 * loadState reads the storage first and then fills empty VM options of local data sources from
 * console run configurations named by "console-mapping" children.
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
 * State goes into the project file for file-based projects and into dataSources.xml in the config
 * directory for directory-based ones.
 */
@State(
  name = "DataSourceManagerImpl",
  storages = {
    @Storage(file = "$PROJECT_FILE$"),
    @Storage(file = "$PROJECT_CONFIG_DIR$/dataSources.xml", scheme = StorageScheme.DIRECTORY_BASED)
  })
public class DataSourceManagerImpl extends DataSourceManagerEx implements PersistentStateComponent<Element> {
  private final Project myProject;
  private final DataSourceStorage myStorage;

  public DataSourceManagerImpl(Project project) {
    myProject = project;
    myStorage = new DataSourceStorage(DataSourceStorage.getStorage());
    // Registering with the project makes the Disposer dispose the storage when the project is
    // disposed.
    Disposer.register(project, myStorage);
  }

  @Override
  public List<DataSource> getDataSources() {
    return myStorage.getDataSources();
  }

  @Override
  public void addDataSource(DataSource dataSource) {
    myStorage.addDataSource(dataSource);
  }

  @Override
  @Nullable
  public DataSource getDataSourceByName(String name) {
    return myStorage.getDataSourceByName(name);
  }

  @Nullable
  public DataSource getDataSourceByID(String id) {
    return myStorage.getDataSourceById(id);
  }

  @Override
  public void removeDataSource(DataSource dataSource) {
    myStorage.removeDataSource(dataSource);
  }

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

  public void importAndRefreshDataSources(String[] configuredNames,
                                          DataSourceProvider dataSourceProvider,
                                          ServerInstance serverInstance) throws Exception {
    // A null name array does nothing: no source is created or refreshed and nothing is thrown.
    if (configuredNames != null) {
      // Each new name is added to this set, so a name that appears twice in configuredNames is
      // created once and takes the lookup branch the second time.
      Set<String> existingNames = DbUtil.getExistingDataSourceNames(myProject);
      // A set, so a data source reached through repeated names is refreshed only once.
      Collection<DataSource> dataSourcestoRefresh = new THashSet<DataSource>();
      for (String configuredName : configuredNames) {
        final DataSource datasource;
        if (!existingNames.contains(configuredName)) {
          datasource = dataSourceProvider.createNewDataInstance(myProject, configuredName);
          addDataSource(datasource);
          existingNames.add(configuredName);
        }
        else {
          datasource = getDataSourceByName(configuredName);
        }
        dataSourcestoRefresh.add(datasource);
      }

      // One handler is shared by all refreshes so errors from every source end up in one summary.
      final ErrorHandler handler = new ErrorHandler();
      for (final DataSource dataSource : dataSourcestoRefresh) {
        // Only a refresh that reports success is pushed back through updateDataSource.
        if (dataSource.refreshMetaData(myProject, serverInstance, LoaderContext.loadAll(dataSource).setErrorHandler(handler))) {
          updateDataSource(dataSource);
        }
        else {
          // A failed refresh records its name, e.g. a source named db1 adds "db1 refresh failed".
          handler.addError(dataSource.getName() + " refresh failed", null);
        }
      }
      String summary = handler.getSummary();
      // An empty summary means no error was recorded; otherwise every source has already been
      // tried before the exception is thrown.
      if (!summary.isEmpty()) {
        throw new Exception(summary);
      }
    }
  }

  // Navigates to the project's database element with focus requested.
  public void manageDatasources() {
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
    // Root element name matches the component name in the State annotation.
    Element element = new Element("DataSourceManagerImpl");
    myStorage.writeState(myProject, element);
    return element;
  }

  @Override
  @SuppressWarnings({"deprecation"})
  public void loadState(Element state) {
    // Storage must be read first so the id lookups below can find the loaded sources.
    myStorage.readState(myProject, state);
    // Maps each console run configuration name to its VM parameters string.
    Map<String, String> name2VMOption = ContainerUtil.newHashMap();
    for (ConsoleRunConfiguration configuration : ConsoleRunConfiguration.getConsoleRunConfigurations(myProject)) {
      name2VMOption.put(configuration.getName(), configuration.VM_PARAMETERS);
    }
    // Each mapping pairs a data source uuid with an escaped configuration name, which is unescaped
    // before lookup.
    for (Element element : (Iterable<Element>)state.getChildren("console-mapping")) {
      String uuid = element.getAttributeValue("uuid");
      String cfgName = StringUtil.unescapeStringCharacters(element.getAttributeValue("cfg"));
      DataSource dataSource = getDataSourceByID(uuid);
      // Only local sources whose VM options are empty or whitespace are filled, so options already
      // set are kept; an unknown configuration name yields null from the map.
      if (dataSource instanceof LocalDataSource && StringUtil.isEmptyOrSpaces(((LocalDataSource)dataSource).getVmOptions())) {
        ((LocalDataSource)dataSource).setVmOptions(name2VMOption.get(cfgName));
      }
    }
  }
}

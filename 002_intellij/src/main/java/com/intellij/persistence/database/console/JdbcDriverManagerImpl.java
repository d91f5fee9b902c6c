/*
 * Manages JDBC drivers for local data sources by delegating acquire, release and stop to an
 * anonymous RemoteConsoleProcessSupport, and adds SSH tunnel handling around it. A tunnel is
 * opened after a run state is built for a data source that has an SSH configuration. It is closed
 * once no active configuration remains for that data source, or when the project is disposed. The
 * support reports changes through fireModificationCountChanged, which bumps the count returned by
 * getModificationCount and notifies listeners later on the application's event queue. Removing a
 * data source from the DataSourceManager releases its driver, which may also close its tunnel.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.j2ee.openapi.impl.DataSourceManagerImpl;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceListener;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.module.view.dataSource.DataSourceSshTunnelConfiguration;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.run.ConsoleContextProvider;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.util.EventDispatcher;
import com.intellij.util.containers.ConcurrentHashMap;
import com.intellij.util.containers.ContainerUtil;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.Driver;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdbcDriverManagerImpl extends JdbcDriverManager implements ModificationTracker {
  /**
   * Incremented only in fireModificationCountChanged and returned by getModificationCount;
   * volatile so readers on other threads see the latest value.
   */
  private volatile long myModificationCount;
  private final EventDispatcher<ModificationTrackerListener> myDispatcher = EventDispatcher.create(ModificationTrackerListener.class);
  private final RemoteConsoleProcessSupport<LocalDataSource, Driver> mySupport;
  private final Project myProject;
  /**
   * Holds at most one SSH session per data source; entries are added in createTunnel and removed
   * in destroyTunnel.
   */
  private final Map<LocalDataSource, Session> myTunnelMap = new ConcurrentHashMap<LocalDataSource, Session>();

  public JdbcDriverManagerImpl(final Project project, DataSourceManager dataSourceManager) {
    myProject = project;
    mySupport = new RemoteConsoleProcessSupport<LocalDataSource, Driver>(Driver.class) {
      @Override
      protected void fireModificationCountChanged() {
        // The count changes at once, but listeners are called later through invokeLater, so a
        // listener may see a count that is already higher than at the moment of the change.
        myModificationCount++;
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            myDispatcher.getMulticaster().modificationCountChanged(JdbcDriverManagerImpl.this);
          }
        });
      }

      @Override
      protected ConsoleContextProvider.ConsoleContext createConsoleContext(LocalDataSource dataSource) {
        // The context is created with an empty string as its second argument.
        return new JdbcConsoleContextProvider().createConsoleContext(dataSource, "");
      }

      @Override
      protected String getName(LocalDataSource dataSource) {
        return dataSource.getName();
      }

      @Override
      protected void tuneConfiguration(ConsoleRunConfiguration realConfiguration) {
        // Turns off every before-run task whose provider id prints as "Make", so launching the
        // console process does not trigger that task first.
        final RunManagerEx runManager = RunManagerEx.getInstanceEx(project);
        for (BeforeRunTaskProvider<BeforeRunTask> provider : Extensions.getExtensions(BeforeRunTaskProvider.EXTENSION_POINT_NAME, project)) {
          if ("Make".equals(provider.getId().toString())) {
            final List<BeforeRunTask> task = runManager.getBeforeRunTasks(realConfiguration, provider.getId());
            for (BeforeRunTask runTask : task) {
              runTask.setEnabled(false);
            }
          }
        }
      }

      @Override
      protected RunProfileState getRunProfileState(LocalDataSource dataSource, ConsoleRunConfiguration configuration, Executor executor) throws ExecutionException {
        // The run state is built before the tunnel is opened; if opening the tunnel fails, the
        // ExecutionException propagates and no state is returned.
        RunProfileState result = super.getRunProfileState(dataSource, configuration, executor);
        createTunnel(dataSource);
        return result;
      }
    };
    dataSourceManager.addDataSourceListener(new DataSourceListener() {
      @Override
      public void dataSourceAdded(DataSource dataSource) {
      }

      @Override
      public void dataSourceRemoved(DataSource dataSource) {
        if (dataSource instanceof LocalDataSource) {
          // Only local data sources hold drivers here; the release passes no configuration, and
          // may then close the data source's tunnel.
          releaseDriver((LocalDataSource)dataSource, null);
        }
      }

      @Override
      public void dataSourceChanged(DataSource dataSource) {
      }
    }, project);
    // Tied to the project's lifetime: stops every process held by the support, then disconnects
    // every remaining tunnel.
    Disposer.register(project, new Disposable() {
      @Override
      public void dispose() {
        mySupport.stopAll();
        for (LocalDataSource dataSource : myTunnelMap.keySet()) {
          destroyTunnel(dataSource);
        }
      }
    });
  }

  @Override
  public ModificationTracker getModificationTracker() {
    return this;
  }

  public Project getProject() {
    return myProject;
  }

  @NotNull
  public ConsoleRunConfiguration getDefaultRunConfiguration(@NotNull LocalDataSource dataSource) {
    // Delegates to chooseRunConfiguration, which looks up the manager again through
    // JdbcDriverManager.getDriverManager for this project.
    return chooseRunConfiguration(myProject, dataSource);
  }

  public List<ConsoleRunConfiguration> getActiveConfigurations(@NotNull LocalDataSource dataSource) {
    return mySupport.getActiveConfigurations(dataSource);
  }

  public Driver getDriver(@NotNull LocalDataSource dataSource, @NotNull ConsoleRunConfiguration configuration) throws Exception {
    return mySupport.acquire(dataSource, configuration);
  }

  public void releaseDriver(@NotNull LocalDataSource dataSource, @Nullable ConsoleRunConfiguration configuration) {
    // The tunnel is shared by all of a data source's configurations, so it is closed only after
    // the last active configuration has been released.
    mySupport.release(dataSource, configuration);
    if (getActiveConfigurations(dataSource).isEmpty()) {
      destroyTunnel(dataSource);
    }
  }

  @Override
  public void addModificationTrackerListener(ModificationTrackerListener<JdbcDriverManager> listener, Disposable disposable) {
    myDispatcher.addListener(listener, disposable);
  }

  public long getModificationCount() {
    return myModificationCount;
  }

  /**
   * Picks in order: the first active configuration; else a console configuration whose name equals
   * the one stored for the data source; else a new temporary one. For example, with nothing active
   * and a stored name "Local", an existing configuration named "Local" is returned; with an empty
   * stored name, a temporary configuration is created.
   */
  private static ConsoleRunConfiguration chooseRunConfiguration(Project project, LocalDataSource dataSource) {
    final JdbcDriverManager driverManager = JdbcDriverManager.getDriverManager(project);
    final List<ConsoleRunConfiguration> active = driverManager.getActiveConfigurations(dataSource);
    final ConsoleRunConfiguration configuration;
    if (!active.isEmpty()) {
      configuration = active.get(0);
    }
    else {
      // Reaches the stored configuration name through a cast to DataSourceManagerImpl, so the cast
      // fails if the manager has another implementation.
      final String configurationName = ((DataSourceManagerImpl)DataSourceManager.getInstance(project)).getRunConfigurationName(dataSource);
      final ConsoleRunConfiguration found = StringUtil.isEmpty(configurationName)?null:ContainerUtil.find(ConsoleRunConfiguration.getConsoleRunConfigurations(project), new Condition<ConsoleRunConfiguration>() {
        @Override
        public boolean value(ConsoleRunConfiguration configuration) {
          return configurationName.equals(configuration.getName());
        }
      });
      configuration = found != null ? found : ConsoleRunConfiguration.createTemporaryConfiguration(project);
    }
    return configuration;
  }

  private void createTunnel(LocalDataSource dataSource) throws ExecutionException {
    try {
      DataSourceSshTunnelConfiguration sshConfiguration = dataSource.getSshConfiguration();
      if (sshConfiguration != null) {
        final Session existing = myTunnelMap.get(dataSource);
        // A connected session is reused; a disconnected one is replaced, because the new session
        // overwrites its map entry.
        if (existing != null && existing.isConnected()) return;
        final Session session = sshConfiguration.createTunnel();
        // If createTunnel returns null, the map is left unchanged.
        ContainerUtil.putIfNotNull(dataSource, session, myTunnelMap);
      }
    }
    catch (JSchException e) {
      // Wrapped so that getRunProfileState can report the SSH failure as an ExecutionException.
      throw new ExecutionException(e);
    }
  }

  private void destroyTunnel(LocalDataSource dataSource) {
    // Removing the entry before disconnecting makes a second call do nothing; any error from
    // disconnect is ignored.
    Session session = myTunnelMap.remove(dataSource);
    if (session == null) return;
    try {
      session.disconnect();
    }
    catch (Exception ignored) {}
  }
}

/*
 * Manages JDBC drivers that run in separate console processes, plus the SSH tunnels their data
 * sources may need. getDriver and releaseDriver hand off to an anonymous
 * RemoteConsoleProcessSupport subclass. That subclass starts each process from a cloned run
 * configuration and opens the tunnel once the process state is built. A data source's tunnel is
 * closed when it has no active configuration left. Changes to the process set raise a modification
 * count and notify listeners through invokeLater; when the database facade changes, processes
 * whose data source was removed or replaced are released, and project disposal stops all processes
 * and closes every tunnel.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.javaee.module.view.dataSource.DataSourceSshTunnelConfiguration;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.openapi.util.Pair;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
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
   * Raised in fireModificationCountChanged and read by getModificationCount; it is volatile so
   * reads from other threads see the latest value.
   */
  private volatile long myModificationCount;
  private final EventDispatcher<ModificationTrackerListener> myDispatcher = EventDispatcher.create(ModificationTrackerListener.class);
  private final RemoteConsoleProcessSupport<LocalDataSource, Driver> mySupport;
  private final Project myProject;
  /**
   * Holds the open SSH session of each data source; createTunnel adds entries and destroyTunnel
   * removes them.
   */
  private final Map<LocalDataSource, Session> myTunnelMap = new ConcurrentHashMap<LocalDataSource, Session>();

  public JdbcDriverManagerImpl(DbPsiFacade facade) {
    myProject = facade.getProject();
    mySupport = new RemoteConsoleProcessSupport<LocalDataSource, Driver>(Driver.class) {
      protected void fireModificationCountChanged() {
        // The count is raised at once while the listener callback is deferred, so listeners see
        // the new count by the time they run.
        myModificationCount++;
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            myDispatcher.getMulticaster().modificationCountChanged(JdbcDriverManagerImpl.this);
          }
        });
      }

      protected ConsoleContextProvider.ConsoleContext createConsoleContext(LocalDataSource dataSource) {
        return new JdbcConsoleContextProvider().createConsoleContext(dataSource, "");
      }

      protected String getName(LocalDataSource dataSource) {
        return dataSource.getName();
      }

      // Disables every before-run task of the provider whose id reads "Make" on the cloned
      // configuration, so starting a console does not trigger a build first.
      protected void tuneConfiguration(ConsoleRunConfiguration realConfiguration) {
        RunManagerEx runManager = RunManagerEx.getInstanceEx(myProject);
        for (BeforeRunTaskProvider<BeforeRunTask> provider : Extensions.getExtensions(BeforeRunTaskProvider.EXTENSION_POINT_NAME, myProject)) {
          if ("Make".equals(provider.getId().toString())) {
            List<BeforeRunTask> task = runManager.getBeforeRunTasks(realConfiguration, provider.getId());
            for (BeforeRunTask runTask : task) {
              runTask.setEnabled(false);
            }
          }
        }
      }

      protected RunProfileState getRunProfileState(LocalDataSource dataSource, ConsoleRunConfiguration configuration, Executor executor) throws ExecutionException {
        RunProfileState result = super.getRunProfileState(dataSource, configuration, executor);
        // The tunnel is opened only after the parent has built the state; if createTunnel fails,
        // its ExecutionException propagates and no state is returned.
        createTunnel(dataSource);
        return result;
      }
    };
    facade.addModificationTrackerListener(new ModificationTrackerListener<DbPsiFacade>() {
      public void modificationCountChanged(DbPsiFacade source) {
        for (Pair<LocalDataSource, ConsoleRunConfiguration> pair : mySupport.getActiveConfigurations()) {
          DbDataSourceElement dataSource = source.findDataSource(pair.first.getUniqueId());
          // A configuration is kept only if the facade still finds a data source with the same
          // unique id whose delegate is the very same object; otherwise it is released with a null
          // configuration.
          if (dataSource != null && dataSource.getDelegate() == pair.first) continue;
          releaseDriver(pair.first, null);
        }
      }
    }, myProject);
    // On project disposal every console process is stopped and every tunnel closed.
    Disposer.register(myProject, new Disposable() {
      public void dispose() {
        mySupport.stopAll();
        for (LocalDataSource dataSource : myTunnelMap.keySet()) {
          destroyTunnel(dataSource);
        }
      }
    });
  }

  public ModificationTracker getModificationTracker() {
    return this;
  }

  public Project getProject() {
    return myProject;
  }

  @NotNull
  public ConsoleRunConfiguration getDefaultRunConfiguration(@NotNull LocalDataSource dataSource) {
    return chooseRunConfiguration(myProject, dataSource);
  }

  public List<ConsoleRunConfiguration> getActiveConfigurations(@NotNull LocalDataSource dataSource) {
    return mySupport.getActiveConfigurations(dataSource);
  }

  public Driver getDriver(@NotNull LocalDataSource dataSource, @NotNull ConsoleRunConfiguration configuration) throws Exception {
    return mySupport.acquire(dataSource, configuration);
  }

  /**
   * Releases one configuration's process, then closes the tunnel only when the data source has no
   * active configuration left, so consoles that share a tunnel keep it.
   */
  public void releaseDriver(@NotNull LocalDataSource dataSource, @Nullable ConsoleRunConfiguration configuration) {
    mySupport.release(dataSource, configuration);
    if (getActiveConfigurations(dataSource).isEmpty()) {
      destroyTunnel(dataSource);
    }
  }

  public void addModificationTrackerListener(ModificationTrackerListener<JdbcDriverManager> listener, Disposable disposable) {
    myDispatcher.addListener(listener, disposable);
  }

  public long getModificationCount() {
    return myModificationCount;
  }

  /**
   * Reuses the first active configuration of the data source, found through the project's driver
   * manager; with none active it builds a temporary configuration carrying the data source's VM
   * options.
   */
  private static ConsoleRunConfiguration chooseRunConfiguration(Project project, LocalDataSource dataSource) {
    ConsoleRunConfiguration configuration;
    JdbcDriverManager driverManager = JdbcDriverManager.getDriverManager(project);
    List<ConsoleRunConfiguration> active = driverManager.getActiveConfigurations(dataSource);
    if (!active.isEmpty()) {
      configuration = active.get(0);
    }
    else {
      configuration = ConsoleRunConfiguration.createTemporaryConfiguration(project);
      configuration.VM_PARAMETERS = dataSource.getVmOptions();
    }
    return configuration;
  }

  private void createTunnel(LocalDataSource dataSource) throws ExecutionException {
    try {
      Session existing = myTunnelMap.get(dataSource);
      // A connected session is reused; a disconnected one is replaced by a new tunnel.
      if (existing != null && existing.isConnected()) return;
      DataSourceSshTunnelConfiguration sshConfiguration = dataSource.getSshConfiguration();
      // Data sources without SSH settings run with no tunnel.
      if (sshConfiguration == null) return;
      Session session = sshConfiguration.createTunnel(dataSource);
      // A null session from createTunnel leaves the map unchanged.
      ContainerUtil.putIfNotNull(dataSource, session, myTunnelMap);
    }
    catch (JSchException e) {
      // JSch failures are wrapped so callers of getRunProfileState receive them as
      // ExecutionException.
      throw new ExecutionException(e);
    }
  }

  private void destroyTunnel(LocalDataSource dataSource) {
    // Removing the session first makes repeated calls harmless, since later calls find nothing and
    // return.
    Session session = myTunnelMap.remove(dataSource);
    if (session == null) return;
    // Disconnect errors are swallowed so disposal goes on to close the remaining tunnels.
    try {
      session.disconnect();
    }
    catch (Exception ignored) {
    }
  }
}

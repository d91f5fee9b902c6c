/*
 * Declares the per-project service that supplies JDBC drivers for local data sources and their
 * console run configurations. It also exposes a modification tracker and accepts listeners that
 * are removed along with a parent Disposable.
 */
package com.intellij.persistence.database.console;

import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.persistence.run.ConsoleRunConfiguration;

import java.sql.Driver;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface of driver provider
 */
public abstract class JdbcDriverManager {
  /**
   * Looks up the implementation registered as a project service, so each project has its own
   * instance.
   */
  public static JdbcDriverManager getDriverManager(Project project) {
    return ServiceManager.getService(project, JdbcDriverManager.class);
  }

  public abstract Project getProject();
  public abstract ModificationTracker getModificationTracker();

  @NotNull
  public abstract ConsoleRunConfiguration getDefaultRunConfiguration(@NotNull LocalDataSource dataSource);
  public abstract List<ConsoleRunConfiguration> getActiveConfigurations(@NotNull LocalDataSource dataSource);

  public abstract Driver getDriver(@NotNull LocalDataSource dataSource, @NotNull ConsoleRunConfiguration runConfiguration) throws Exception;
  /**
   * Unlike in getDriver, the run configuration may be null here.
   */
  public abstract void releaseDriver(@NotNull LocalDataSource dataSource, @Nullable ConsoleRunConfiguration runConfiguration);

  public abstract void addModificationTrackerListener(ModificationTrackerListener<JdbcDriverManager> listener, Disposable parentDisposable);
}

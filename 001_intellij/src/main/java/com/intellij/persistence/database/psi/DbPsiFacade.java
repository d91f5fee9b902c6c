package com.intellij.persistence.database.psi;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.ModificationTrackerListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's entry point to the database elements: the managers, their data sources and the
 * project element above them. Its modification count moves whenever the data sources change.
 */
public abstract class DbPsiFacade implements ModificationTracker {
  public static final String DATABASE_TOOLWINDOW_ID = "Database";

  public static DbPsiFacade getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, DbPsiFacade.class);
  }

  public abstract Project getProject();

  @NotNull
  public abstract DbProjectElement getProjectElement();

  public abstract List<DbPsiManager> getDbManagers();

  @NotNull
  public abstract List<DbDataSourceElement> getDataSources();

  /** The data source with the unique id, or null. */
  @Nullable
  public abstract DbDataSourceElement findDataSource(String id);

  /**
   * Drops cached elements: of the one data source, or of all of them (and the manager list) when
   * it is null, and tells the listeners.
   */
  public abstract void clearCaches(@Nullable DbDataSourceElement dataSource);

  public abstract void addModificationTrackerListener(ModificationTrackerListener<DbPsiFacade> listener, Disposable parent);

  public abstract void removeModificationTrackerListener(ModificationTrackerListener<DbPsiFacade> listener);
}

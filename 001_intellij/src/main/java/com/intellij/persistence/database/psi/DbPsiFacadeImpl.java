/*
 * Project-level facade over database PSI that gathers the DbPsiManagerSpi extensions and their
 * data sources into a cached State snapshot. getState builds that snapshot lazily, and
 * clearCaches(null) discards it. clearCaches also bumps a modification counter, drops PSI resolve
 * caches and restarts code analysis. After a 300 ms debounce on the Swing thread it then notifies
 * registered ModificationTrackerListeners and restarts analysis again. getDbManagers,
 * getDataSources and findDataSource all read the same State until it is cleared.
 */
package com.intellij.persistence.database.psi;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTrackerListener;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.psi.PsiManager;
import com.intellij.util.Alarm;
import com.intellij.util.EventDispatcher;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbPsiFacadeImpl extends DbPsiFacade {

  private final Project myProject;
  /**
   * Listeners added with a Disposable parent are removed when that parent is disposed.
   */
  private final EventDispatcher<ModificationTrackerListener> myDispatcher = EventDispatcher.create(ModificationTrackerListener.class);

  /**
   * Incremented by each clearCaches call, including calls that clear only one data source.
   */
  private volatile long myModificationCount;
  private final DbProjectElement myProjectElement;

  /**
   * Null means not built yet or invalidated; volatile so a State built on one thread is visible to
   * readers on others.
   */
  private volatile State myState;
  private final Alarm myAlarm;

  public DbPsiFacadeImpl(Project project) {
    myProject = project;
    this.myProjectElement = new DbProjectElementImpl(myProject);
    // Requests run on the Swing thread, and the alarm is tied to the project's lifetime.
    this.myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, myProject);
  }

  @Override
  public List<DbPsiManager> getDbManagers() {
    // Fixed-size list view backed by the snapshot's array.
    return Arrays.<DbPsiManager>asList(getState().managers);
  }

  @Override
  public void clearCaches(@Nullable DbDataSourceElement selectedElement) {
    myModificationCount++;
    if (selectedElement == null) {
      // A null argument forces a full reset, and managers and data sources are rediscovered on the
      // next access; otherwise only the given data source's caches are cleared and the snapshot is
      // kept.
      myState = null;
    }
    else {
      selectedElement.clearCaches();
    }
    PsiManager.getInstance(myProject).dropResolveCaches();
    DaemonCodeAnalyzer.getInstance(myProject).restart();
    // Cancelling before re-adding debounces bursts, so several calls within 300 ms produce one
    // notification, 300 ms after the last call.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        myDispatcher.getMulticaster().modificationCountChanged(DbPsiFacadeImpl.this);
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }
    }, 300);
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  @Override
  public DbProjectElement getProjectElement() {
    return myProjectElement;
  }

  @NotNull
  @Override
  public List<DbDataSourceElement> getDataSources() {
    return Arrays.<DbDataSourceElement>asList(getState().dataSources);
  }

  @Nullable
  @Override
  public DbDataSourceElement findDataSource(String id) {
    // Returns null for an unknown id; if two data sources share an id, the later one in list order
    // wins because the map put overwrites.
    return getState().dataSourcesMap.get(id);
  }

  @Override
  public void addModificationTrackerListener(ModificationTrackerListener<DbPsiFacade> listener, Disposable parent) {
    myDispatcher.addListener(listener, parent);
  }

  @Override
  public void removeModificationTrackerListener(ModificationTrackerListener<DbPsiFacade> listener) {
    myDispatcher.removeListener(listener);
  }

  public DbDataSourceElement createDataSourceWrapperElement(DataSourceInfo dataSource, DbPsiManagerSpi root) {
    return new DbDataSourceElementImpl(this, dataSource, root);
  }

  @Override
  public long getModificationCount() {
    return myModificationCount;
  }

  private State getState() {
    State state = myState;
    // There is no locking, so concurrent first callers may each build a State, and the field keeps
    // whichever is written last.
    if (state != null) return state;
    // The default project gets an empty snapshot without looking up extensions.
    if (myProject.isDefault()) {
      state = new State(new DbPsiManagerSpi[0], DbDataSourceElement.EMPTY_ARRAY);
    }
    else {
      DbPsiManagerSpi[] managers = Extensions.getExtensions(DbPsiManagerSpi.EP_NAME, myProject);
      ArrayList<DbDataSourceElement> result = new ArrayList<DbDataSourceElement>();
      for (DbPsiManager manager : managers) {
        // Data sources are ordered first by manager order, then by each manager's own order.
        result.addAll(manager.getDataSources());
      }
      state = new State(managers, result.toArray(new DbDataSourceElement[result.size()]));
    }
    myState = state;
    return state;
  }

  private static class State {
    final DbPsiManagerSpi[] managers;
    final DbDataSourceElement[] dataSources;
    final Map<String, DbDataSourceElement> dataSourcesMap;

    public State(DbPsiManagerSpi[] managers, DbDataSourceElement[] dataSources) {
      this.managers = managers;
      this.dataSources = dataSources;
      // With no data sources, the loop below never runs, so the shared empty map is never written
      // to.
      dataSourcesMap = dataSources.length == 0 ? Collections.<String, DbDataSourceElement>emptyMap() :
                       new THashMap<String, DbDataSourceElement>();
      for (DbDataSourceElement dataSource : dataSources) {
        dataSourcesMap.put(dataSource.getUniqueId(), dataSource);
      }
    }
  }
}

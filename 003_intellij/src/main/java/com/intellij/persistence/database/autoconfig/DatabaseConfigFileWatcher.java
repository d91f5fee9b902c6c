/*
 * Turns data source descriptions found in project files into configured local data sources, and
 * keeps them current as the files change. Once the project is initialized and indexing has
 * finished, start registers a PSI listener and a background task runs every
 * DataSourceInfoProviderEx extension over every module. After that, edits to a file that a
 * provider finds relevant queue a delayed, merged update for that provider. doUpdate collects
 * descriptions under a read lock, then configureDetectedDataSources creates or updates data
 * sources under a write lock on the event thread. The myNotifications map holds one missing-driver
 * notification per provider id, so each new notification replaces the previous one.
 */
package com.intellij.persistence.database.autoconfig;

import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Pair;
import com.intellij.persistence.DataSourceInfoProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseConfigFileWatcher implements ProjectComponent {
  public static DatabaseConfigFileWatcher getWatcher(@NotNull Project project) {
    return project.getComponent(DatabaseConfigFileWatcher.class);
  }

  protected final Project myProject;

  private final MergingUpdateQueue myQueue;

  /**
   * Keyed by the provider's notification id; configureDetectedDataSources expires and replaces the
   * entry whenever it shows a new notification, and disposeComponent expires whatever is left.
   */
  private final Map<String, MissingDriversNotification> myNotifications =
    new ConcurrentHashMap<String, MissingDriversNotification>();

  public DatabaseConfigFileWatcher(Project project) {
    myProject = project;

    // Updates wait 3000 ms and the timer restarts on every add, so a burst of edits runs once
    // after three quiet seconds; suspending during dumb mode holds queued updates until indexing
    // ends.
    myQueue = new MergingUpdateQueue(getComponentName(), 3000, true, null).setRestartTimerOnAdd(true);
    myProject.getMessageBus().connect().subscribe(DumbService.DUMB_MODE, new DumbService.DumbModeListener() {
      @Override
      public void enteredDumbMode() {
        myQueue.suspend();
      }

      @Override
      public void exitDumbMode() {
        myQueue.resume();
      }
    });
  }

  @Override
  @NotNull
  public String getComponentName() {
    return "DatabaseConfigFileWatcher";
  }

  @Override
  public void initComponent() {
  }

  @Override
  public void disposeComponent() {
    // Expires every notification still held so none outlives the component; the map entries
    // themselves are not removed.
    for (MissingDriversNotification notification : myNotifications.values()) {
      notification.expire();
    }
  }

  /**
   * Called only from projectOpened, after smart mode; passing myProject as the parent disposable
   * removes the listener when the project is disposed.
   */
  private void start() {
    PsiManager.getInstance(myProject).addPsiTreeChangeListener(new PsiTreeChangeAdapter() {
      @Override
      public void childAdded(@NotNull PsiTreeChangeEvent event) {
        update(event);
      }

      @Override
      public void childRemoved(@NotNull PsiTreeChangeEvent event) {
        update(event);
      }

      @Override
      public void childReplaced(@NotNull PsiTreeChangeEvent event) {
        update(event);
      }

      @Override
      public void childMoved(@NotNull PsiTreeChangeEvent event) {
        update(event);
      }

      @Override
      public void childrenChanged(@NotNull PsiTreeChangeEvent event) {
        update(event);
      }
    }, myProject);
  }

  /**
   * All five change kinds go through here, so any structural change inside a relevant file can
   * trigger a rescan.
   */
  private void update(PsiTreeChangeEvent event) {
    final PsiFile file = getFile(event);
    update(file);
  }

  /**
   * For events on a whole file, such as adding one to a directory, the event has no file but the
   * child is that file; any other case yields the event's file, possibly null.
   */
  @Nullable
  private static PsiFile getFile(PsiTreeChangeEvent event) {
    final PsiFile file = event.getFile();
    final PsiElement child = event.getChild();

    if (file == null && child instanceof PsiFile) {
      return (PsiFile)child;
    }
    return file;
  }

  private void update(final PsiFile file) {
    if (file == null) return;

    for (final DataSourceInfoProvider provider : Extensions.getExtensions(DataSourceInfoProvider.EP_NAME)) {
      if (provider instanceof DataSourceInfoProviderEx && ((DataSourceInfoProviderEx)provider).isRelevantFile(file)) {
        // The update's identity is the provider and canEat compares by equality, so pending
        // updates for one provider merge into one and a burst of edits rescans a single module.
        myQueue.queue(new Update(provider) {
          @Override
          public void run() {
            // The update runs after a delay, by which time the project may already be closed.
            if (file.getProject().isDisposed()) return;

            doUpdate((DataSourceInfoProviderEx)provider, ModuleUtilCore.findModuleForPsiElement(file));
          }

          @Override
          public boolean canEat(Update update) {
            return equals(update);
          }
        });
      }
    }
  }

  @Override
  public void projectOpened() {
    // In a headless environment nothing is detected and no listener is registered.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) return;

    DataSourceConfigUtil.detectDriverAndRefresh(myProject);

    // Waits for initialization, then for smart mode, then for the event thread; the invokeLater is
    // dropped if the project is disposed first.
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
      @Override
      public void run() {
        DumbService.getInstance(myProject).runWhenSmart(new Runnable() {
          public void run() {
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              public void run() {
                start();
                final DataSourceInfoProvider[] providers = Extensions.getExtensions(DataSourceInfoProvider.EP_NAME);
                Task.Backgroundable task = new Task.Backgroundable(myProject,
                                                                   "Data Source Detector",
                                                                   true,
                                                                   PerformInBackgroundOption.ALWAYS_BACKGROUND) {

                  public void run(@NotNull ProgressIndicator indicator) {
                    // The task is queued in the background, so the project may have been disposed
                    // before it starts.
                    if (myProject.isDisposed()) return;
                    for (DataSourceInfoProvider provider : providers) {
                      if (provider instanceof DataSourceInfoProviderEx) {
                        for (Module module : ModuleManager.getInstance(myProject).getModules()) {
                          doUpdate((DataSourceInfoProviderEx)provider, module);
                        }
                      }
                    }
                  }
                };

                ProgressManager.getInstance().run(task);
              }
            }, myProject.getDisposed());
          }
        });
      }
    });
  }

  @Override
  public void projectClosed() {
  }

  /**
   * A null module, as for a file outside every module, does nothing.
   */
  protected void doUpdate(@NotNull final DataSourceInfoProviderEx provider, @Nullable final Module module) {
    if (module == null) return;

    final ArrayList<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> infos = ContainerUtil.newArrayList();

    // The provider reads PSI, which needs the read lock; the disposed check is inside the lock so
    // the module cannot be disposed between the check and the scan.
    final AccessToken readLock = ApplicationManager.getApplication().acquireReadActionLock();
    try {
      if (module.isDisposed()) return;

      provider.createDataSources(module, infos, false);
    }
    finally {
      readLock.finish();
    }

    for (Iterator<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> iterator = infos.iterator(); iterator.hasNext(); ) {
      Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo> source = iterator.next();
      // A description without a driver variant or without a URL variant cannot form a data source,
      // so it is dropped before anything is scheduled.
      if (source.second.getDriverVariants().isEmpty() || source.second.getUrlVariants().isEmpty()) {
        iterator.remove();
      }
    }
    if (infos.isEmpty()) return;

    // Runs later on the event thread, and is skipped if the module is disposed first;
    // updateExisting is true here, so matching sources are updated before new ones are created.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        configureDetectedDataSources(provider, module, infos, true);
      }
    }, module.getDisposed());
  }

  public void configureDetectedDataSources(@NotNull final DataSourceInfoProviderEx provider,
                                           @Nullable final Module module,
                                           @NotNull final Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> infos,
                                           final boolean updateExisting) {
    // The write lock is released in finally, so the early return on empty input releases it too.
    final AccessToken writeLock = ApplicationManager.getApplication().acquireWriteActionLock(DatabaseConfigFileWatcher.class);

    MissingDriversNotification notification;
    final Set<LocalDataSource> addedDataSources;
    final Set<LocalDataSource> postponedDataSources = ContainerUtil.newHashSet();
    try {
      // With updateExisting, DataSourceConfigUtil.updateExistingDataSources receives all the infos
      // and only the ones it returns are created; otherwise every info is created.
      final Collection<Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo>> missingInfos =
        updateExisting ? DataSourceConfigUtil.updateExistingDataSources(myProject, infos) : infos;
      if (missingInfos.isEmpty()) return;

      // A still-live notification for this provider is expired and removed, and its data sources
      // are carried over; for example, an old notice listing A plus a newly created B whose driver
      // is not downloaded gives one notice listing A and B.
      notification = myNotifications.get(provider.getNotificationId());
      if (notification != null && !notification.isExpired()) {
        postponedDataSources.addAll(notification.getDataSources());
        notification.expire();
        myNotifications.remove(provider.getNotificationId());
      }

      addedDataSources = new HashSet<LocalDataSource>();

      for (Pair<PsiElement, DataSourceInfoProvider.DataSourceInfo> pair : missingInfos) {
        final DataSourceInfoProvider.DataSourceInfo info = pair.second;

        final LocalDataSource dataSource = DataSourceConfigUtil.createOrUpdateExistingDataSource(myProject, info, updateExisting);
        addedDataSources.add(dataSource);
        // Only sources with a known driver whose files are not downloaded are listed for the
        // notification.
        if (dataSource.getDatabaseDriver() != null && !dataSource.getDatabaseDriver().isDownloaded()) postponedDataSources.add(dataSource);

        provider.dataSourceCreated(module, dataSource, pair);
      }
    }
    finally {
      writeLock.finish();
    }

    // The new notification lists the carried-over sources and the new ones whose driver files are
    // missing; none is shown when there are none.
    if (!postponedDataSources.isEmpty()) {
      myNotifications.put(provider.getNotificationId(), notification = new MissingDriversNotification(
        myProject,
        postponedDataSources,
        provider.getNotificationId(),
        provider.getNotificationTitle(),
        provider.getNotificationMessage()));
      Notifications.Bus.notify(notification, myProject);
    }

    // Tables are refreshed for every data source added in this call, whether or not its driver is
    // missing.
    DataSourceConfigUtil.refreshTablesInBackground(myProject, addedDataSources);
  }
}

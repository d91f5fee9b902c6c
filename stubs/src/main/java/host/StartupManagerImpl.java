// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.startup.StartupManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A project's startup work: startup activities run once its components exist, post-startup ones (the
 * postStartupActivity extensions first, then the registered ones) once it has opened.
 */
public class StartupManagerImpl extends StartupManager {
  private static final Logger LOG = Logger.getInstance(StartupManagerImpl.class);
  public static final ExtensionPointName<StartupActivity> POST_STARTUP_ACTIVITY = ExtensionPointName.create("com.intellij.postStartupActivity");

  private final Project myProject;
  private final List<Runnable> myStartupActivities = new ArrayList<>();
  private final List<Runnable> myPostStartupActivities = new ArrayList<>();
  private boolean myStartupPassed;
  private boolean myPostStartupPassed;

  public StartupManagerImpl(Project project) {
    myProject = project;
  }

  @Override
  public synchronized void registerStartupActivity(Runnable runnable) {
    if (myStartupPassed) runnable.run();
    else myStartupActivities.add(runnable);
  }

  @Override
  public void registerPostStartupActivity(Runnable runnable) {
    synchronized (this) {
      if (!myPostStartupPassed) {
        myPostStartupActivities.add(runnable);
        return;
      }
    }
    runnable.run();
  }

  @Override
  public void runWhenProjectIsInitialized(Runnable runnable) {
    registerPostStartupActivity(runnable);
  }

  @Override
  public synchronized boolean postStartupActivityPassed() {
    return myPostStartupPassed;
  }

  public void runStartupActivities() {
    List<Runnable> activities;
    synchronized (this) {
      activities = new ArrayList<>(myStartupActivities);
      myStartupActivities.clear();
      myStartupPassed = true;
    }
    for (Runnable r : activities) run(r);
  }

  public void runPostStartupActivities() {
    // Every postStartupActivity extension runs here at once, in order, on the calling thread; the
    // platform runs those that are not dumb-aware only after indexing has finished, a wait this
    // stub does not have.
    for (StartupActivity activity : POST_STARTUP_ACTIVITY.getExtensions()) run(() -> activity.runActivity(myProject));
    while (true) {
      List<Runnable> activities;
      synchronized (this) {
        if (myPostStartupActivities.isEmpty()) {
          myPostStartupPassed = true;
          return;
        }
        activities = new ArrayList<>(myPostStartupActivities);
        myPostStartupActivities.clear();
      }
      for (Runnable r : activities) run(r);
    }
  }

  private static void run(Runnable r) {
    try {
      r.run();
    }
    catch (RuntimeException e) {
      LOG.error("a startup activity failed", e);
    }
  }
}

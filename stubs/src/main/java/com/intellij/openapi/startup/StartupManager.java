// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

/** Runs work when a project has opened: startup activities before its components hear of it, post-startup ones after. */
public abstract class StartupManager {
  public static StartupManager getInstance(Project project) {
    return project.getService(StartupManager.class);
  }

  public abstract void registerStartupActivity(Runnable runnable);

  public abstract void registerPostStartupActivity(Runnable runnable);

  /** Runs now if the project has finished opening, else once it has. */
  public abstract void runWhenProjectIsInitialized(Runnable runnable);

  public abstract boolean postStartupActivityPassed();
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution;

import com.intellij.execution.ui.RunContentManager;
import com.intellij.execution.ui.RunContentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

/** Where a project's run consoles are shown. */
public class ExecutionManager {
  private static final Key<ExecutionManager> KEY = Key.create("ExecutionManager");

  private final RunContentManager myContentManager;

  private ExecutionManager(Project project) {
    myContentManager = new RunContentManagerImpl(project);
  }

  /**
   * This stub keeps one manager in the project's user data, while the platform gets it as a
   * project service.
   */
  public static ExecutionManager getInstance(@NotNull Project project) {
    synchronized (project) {
      ExecutionManager manager = project.getUserData(KEY);
      if (manager == null) project.putUserData(KEY, manager = new ExecutionManager(project));
      return manager;
    }
  }

  @NotNull
  public RunContentManager getContentManager() {
    return myContentManager;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class RunManagerEx extends RunManager {
  public static RunManagerEx getInstanceEx(@NotNull Project project) {
    return (RunManagerEx)getInstance(project);
  }

  /** The configuration's before-run tasks of one kind. */
  @NotNull
  public abstract <T extends BeforeRunTask> List<T> getBeforeRunTasks(@NotNull RunConfiguration settings, @NotNull Key<T> taskProviderId);
}

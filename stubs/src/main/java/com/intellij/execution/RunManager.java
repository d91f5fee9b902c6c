// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** The run configurations of a project. */
public abstract class RunManager {
  public static RunManager getInstance(@NotNull Project project) {
    return project.getService(RunManager.class);
  }

  @NotNull
  public abstract List<RunConfiguration> getAllConfigurationsList();

  public abstract void addConfiguration(@NotNull RunConfiguration configuration);

  public abstract void removeConfiguration(@NotNull RunConfiguration configuration);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.impl;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.*;

/**
 * The run configurations of a project, and each one's before-run tasks: made by the registered task
 * providers the first time they are asked for.
 */
public class RunManagerImpl extends RunManagerEx {
  private final Project myProject;
  private final List<RunConfiguration> myConfigurations = new ArrayList<>();
  private final Map<RunConfiguration, List<BeforeRunTask>> myTasks = new IdentityHashMap<>();

  public RunManagerImpl(Project project) {
    myProject = project;
  }

  @NotNull
  @Override
  public synchronized List<RunConfiguration> getAllConfigurationsList() {
    return new ArrayList<>(myConfigurations);
  }

  @Override
  public synchronized void addConfiguration(@NotNull RunConfiguration configuration) {
    if (!myConfigurations.contains(configuration)) myConfigurations.add(configuration);
  }

  @Override
  public synchronized void removeConfiguration(@NotNull RunConfiguration configuration) {
    myConfigurations.remove(configuration);
    myTasks.remove(configuration);
  }

  @NotNull
  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T extends BeforeRunTask> List<T> getBeforeRunTasks(@NotNull RunConfiguration settings, @NotNull Key<T> taskProviderId) {
    // Each registered provider makes this configuration's tasks the first time they are asked for,
    // and the list is kept per configuration instance here, unlike the platform, which keeps
    // before-run tasks on the configuration itself.
    List<BeforeRunTask> tasks = myTasks.get(settings);
    if (tasks == null) {
      tasks = new ArrayList<>();
      for (BeforeRunTaskProvider<BeforeRunTask> provider : BeforeRunTaskProvider.EXTENSION_POINT_NAME.getExtensions(myProject)) {
        BeforeRunTask task = provider.createTask(settings);
        if (task != null) tasks.add(task);
      }
      myTasks.put(settings, tasks);
    }
    List<T> result = new ArrayList<>();
    for (BeforeRunTask task : tasks) {
      if (task.getProviderId() == taskProviderId) result.add((T)task);
    }
    return result;
  }
}

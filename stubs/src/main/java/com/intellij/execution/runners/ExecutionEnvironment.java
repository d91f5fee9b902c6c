// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What one run is made of: the project, the executor, the profile and the runner. */
public class ExecutionEnvironment extends UserDataHolderBase {
  private final Project myProject;
  private final Executor myExecutor;
  private final RunProfile myRunProfile;
  private final ProgramRunner myRunner;

  public ExecutionEnvironment(@NotNull Executor executor, @Nullable ProgramRunner runner, @NotNull RunProfile runProfile, @NotNull Project project) {
    myExecutor = executor;
    myRunner = runner;
    myRunProfile = runProfile;
    myProject = project;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public Executor getExecutor() {
    return myExecutor;
  }

  @NotNull
  public RunProfile getRunProfile() {
    return myRunProfile;
  }

  @Nullable
  public ProgramRunner getRunner() {
    return myRunner;
  }

  /** The profile's state for this run. */
  @Nullable
  public RunProfileState getState() throws ExecutionException {
    return myRunProfile.getState(myExecutor, this);
  }
}

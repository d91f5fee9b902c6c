// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ExecutionEnvironmentBuilder {
  private static final ExtensionPointName<ProgramRunner> RUNNERS = ExtensionPointName.create("com.intellij.programRunner");

  private final Project myProject;
  private final Executor myExecutor;
  private RunProfile myRunProfile;
  private ProgramRunner myRunner;

  public ExecutionEnvironmentBuilder(@NotNull Project project, @NotNull Executor executor) {
    myProject = project;
    myExecutor = executor;
  }

  public ExecutionEnvironmentBuilder setRunProfile(@NotNull RunProfile runProfile) {
    myRunProfile = runProfile;
    return this;
  }

  public ExecutionEnvironmentBuilder setRunner(@NotNull ProgramRunner runner) {
    myRunner = runner;
    return this;
  }

  /** The environment; without a runner set, the first registered runner that can run the profile. */
  @NotNull
  public ExecutionEnvironment build() {
    if (myRunProfile == null) throw new IllegalStateException("no run profile");
    ProgramRunner runner = myRunner;
    if (runner == null) {
      for (ProgramRunner candidate : RUNNERS.getExtensions()) {
        if (candidate.canRun(myExecutor.getId(), myRunProfile)) {
          runner = candidate;
          break;
        }
      }
    }
    // If no registered runner can run the profile, this stub builds the environment with a null
    // runner, whereas the platform's build throws IllegalStateException.
    return new ExecutionEnvironment(myExecutor, runner, myRunProfile, myProject);
  }
}

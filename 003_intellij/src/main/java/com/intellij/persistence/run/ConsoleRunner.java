package com.intellij.persistence.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a console run configuration chosen by the user: the console opens in the editor instead
 * of a process being started (see ConsoleRunConfiguration.RunState.execute).
 */
public class ConsoleRunner implements ProgramRunner {
  @NotNull
  public String getRunnerId() {
    return "ConsoleRunner";
  }

  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    return profile instanceof ConsoleRunConfiguration;
  }

  public void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
    RunProfileState state = environment.getState();
    if (state != null) {
      state.execute(environment.getExecutor(), this);
    }
  }
}

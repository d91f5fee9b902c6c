// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import org.jetbrains.annotations.NotNull;

/** Runs a profile with an executor (programRunner extensions). */
public interface ProgramRunner {
  @NotNull
  String getRunnerId();

  boolean canRun(@NotNull String executorId, @NotNull RunProfile profile);

  void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException;
}

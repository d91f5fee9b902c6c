// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** A run profile kept in a project. */
public interface RunConfiguration extends RunProfile, Cloneable {
  @NotNull
  Project getProject();

  RunConfiguration clone();
}

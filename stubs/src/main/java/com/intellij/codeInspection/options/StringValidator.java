// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.options;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Checks a string typed into an options control. */
public interface StringValidator {
  @NotNull
  String validatorId();

  /** The error to show, or null when the string is fine. */
  @Nullable
  String getErrorMessage(@Nullable Project project, @NotNull String string);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A control that can carry a description (shown as its tooltip). */
public interface OptDescribedComponent {
  /** The same control with the description. */
  @NotNull
  OptRegularComponent description(@NotNull String description);

  @Nullable
  String getDescription();
}

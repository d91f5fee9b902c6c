// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A check box bound to the boolean field named by its id. */
public final class OptCheckbox implements OptRegularComponent, OptDescribedComponent {
  private final String myBindId;
  private final String myLabel;
  private final String myDescription;

  OptCheckbox(@NotNull String bindId, @NotNull String label, @Nullable String description) {
    myBindId = bindId;
    myLabel = label;
    myDescription = description;
  }

  @NotNull
  public String bindId() {
    return myBindId;
  }

  @NotNull
  public String label() {
    return myLabel;
  }

  @NotNull
  @Override
  public OptCheckbox description(@NotNull String description) {
    return new OptCheckbox(myBindId, myLabel, description);
  }

  @Nullable
  @Override
  public String getDescription() {
    return myDescription;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An editable list of strings bound to the list field named by its id; a validator checks each string. */
public final class OptStringList implements OptRegularComponent, OptDescribedComponent {
  private final String myBindId;
  private final String myLabel;
  private final StringValidator myValidator;
  private final String myDescription;

  OptStringList(@NotNull String bindId, @NotNull String label, @Nullable StringValidator validator, @Nullable String description) {
    myBindId = bindId;
    myLabel = label;
    myValidator = validator;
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

  @Nullable
  public StringValidator validator() {
    return myValidator;
  }

  /** The same list bound under the prefix: the field of that name, of the object in the prefix's field. */
  @NotNull
  public OptStringList prefix(@NotNull String prefix) {
    return new OptStringList(prefix + "." + myBindId, myLabel, myValidator, myDescription);
  }

  @NotNull
  @Override
  public OptStringList description(@NotNull String description) {
    return new OptStringList(myBindId, myLabel, myValidator, description);
  }

  @Nullable
  @Override
  public String getDescription() {
    return myDescription;
  }
}

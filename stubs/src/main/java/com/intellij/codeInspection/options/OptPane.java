// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An inspection's options page: its controls, top to bottom. Each control is bound by its id to the
 * inspection's field of that name.
 */
public final class OptPane {
  private final List<OptRegularComponent> myComponents;

  private OptPane(List<OptRegularComponent> components) {
    myComponents = components;
  }

  @NotNull
  public static OptPane pane(@NotNull OptRegularComponent... components) {
    return new OptPane(Collections.unmodifiableList(Arrays.asList(components)));
  }

  @NotNull
  public List<OptRegularComponent> components() {
    return myComponents;
  }

  /** A check box bound to a boolean field. */
  @NotNull
  public static OptCheckbox checkbox(@NotNull String bindId, @NotNull String label) {
    return new OptCheckbox(bindId, label, null);
  }

  /** An editable list of strings bound to a list field. */
  @NotNull
  public static OptStringList stringList(@NotNull String bindId, @NotNull String label) {
    return new OptStringList(bindId, label, null, null);
  }

  /** An editable list of strings, each checked by the validator. */
  @NotNull
  public static OptStringList stringList(@NotNull String bindId, @NotNull String label, @Nullable StringValidator validator) {
    return new OptStringList(bindId, label, validator, null);
  }

  /** A table whose columns are lists of strings of the same length. */
  @NotNull
  public static OptTable table(@NotNull String label, @NotNull OptStringList... columns) {
    return new OptTable(label, Arrays.asList(columns), null);
  }
}

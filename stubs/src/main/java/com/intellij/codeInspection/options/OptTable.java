// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A table whose columns are string lists of the same length, each bound to its list field. */
public final class OptTable implements OptRegularComponent, OptDescribedComponent {
  private final String myLabel;
  private final List<OptStringList> myColumns;
  private final String myDescription;

  OptTable(@NotNull String label, @NotNull List<OptStringList> columns, @Nullable String description) {
    myLabel = label;
    myColumns = Collections.unmodifiableList(new ArrayList<>(columns));
    myDescription = description;
  }

  @NotNull
  public String label() {
    return myLabel;
  }

  @NotNull
  public List<OptStringList> children() {
    return myColumns;
  }

  /** The same table with its columns bound under the prefix (the field holding the object with the lists). */
  @NotNull
  public OptTable prefix(@NotNull String prefix) {
    List<OptStringList> columns = new ArrayList<>();
    for (OptStringList column : myColumns) columns.add(column.prefix(prefix));
    return new OptTable(myLabel, columns, myDescription);
  }

  @NotNull
  @Override
  public OptTable description(@NotNull String description) {
    return new OptTable(myLabel, myColumns, description);
  }

  @Nullable
  @Override
  public String getDescription() {
    return myDescription;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.diff;

import org.jetbrains.annotations.Nullable;

/** A row of a comparison: the source and target elements of one path, how they differ and what to do. */
public interface DirDiffElement {
  DiffType getType();

  @Nullable
  DirDiffOperation getOperation();

  void setOperation(@Nullable DirDiffOperation operation);

  @Nullable
  DiffElement getSource();

  @Nullable
  DiffElement getTarget();

  String getName();

  String getPath();
}

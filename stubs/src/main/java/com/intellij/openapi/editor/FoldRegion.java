// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

/** A range of an editor's text that shows as its placeholder text while collapsed. */
public interface FoldRegion extends RangeMarker {
  @NotNull
  String getPlaceholderText();

  boolean isExpanded();

  void setExpanded(boolean expanded);
}

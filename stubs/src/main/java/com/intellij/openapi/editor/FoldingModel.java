// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

/** An editor's fold regions, as the file's folding builders gave them, in text order. */
public interface FoldingModel {
  @NotNull
  FoldRegion[] getAllFoldRegions();
}

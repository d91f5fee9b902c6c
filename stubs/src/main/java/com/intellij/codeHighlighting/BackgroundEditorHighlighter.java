// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeHighlighting;

import org.jetbrains.annotations.NotNull;

/** The highlighting passes of a file editor that is not a text editor. */
public interface BackgroundEditorHighlighter {
  @NotNull
  HighlightingPass[] createPassesForEditor();

  @NotNull
  HighlightingPass[] createPassesForVisibleArea();
}

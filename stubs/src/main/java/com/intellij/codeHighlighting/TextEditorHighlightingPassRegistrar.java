// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeHighlighting;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where a project's highlighting pass factories are registered; the daemon runs their passes. */
public abstract class TextEditorHighlightingPassRegistrar {
  public static TextEditorHighlightingPassRegistrar getInstance(@NotNull Project project) {
    return project.getService(TextEditorHighlightingPassRegistrar.class);
  }

  /**
   * Registers a factory; its passes run after those with the given ids. Returns the id of its
   * passes (the forced one when it is positive).
   */
  public abstract int registerTextEditorHighlightingPass(@NotNull TextEditorHighlightingPassFactory factory,
                                                         @Nullable int[] runAfterCompletionOf,
                                                         @Nullable int[] runAfterStartingOf,
                                                         boolean runIntentionsPassAfter,
                                                         int forcedPassId);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeHighlighting;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;

/** Works out highlighting (off the editor) and then shows it in the editor. */
public interface HighlightingPass {
  HighlightingPass[] EMPTY_ARRAY = new HighlightingPass[0];

  void collectInformation(@NotNull ProgressIndicator progress);

  void applyInformationToEditor();
}

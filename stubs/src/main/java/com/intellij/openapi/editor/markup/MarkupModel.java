// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

/** The highlighters of an editor (or of a document, shown by all its editors). */
public interface MarkupModel extends UserDataHolder {
  @NotNull
  Document getDocument();

  @NotNull
  RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes, @NotNull HighlighterTargetArea targetArea);

  @NotNull
  RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes textAttributes);

  void removeHighlighter(@NotNull RangeHighlighter highlighter);

  void removeAllHighlighters();

  @NotNull
  RangeHighlighter[] getAllHighlighters();
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** Highlights ranges of an editor on top of everything else (search results, chosen parameters). */
public class HighlightManager {
  private static final HighlightManager ourInstance = new HighlightManager();

  public static HighlightManager getInstance(@NotNull Project project) {
    return ourInstance;
  }

  /** Adds a highlighter; with hideByTextChange it goes away at the next change of the text. */
  public void addRangeHighlight(@NotNull Editor editor, int startOffset, int endOffset, @NotNull TextAttributes attributes,
                                boolean hideByTextChange, @Nullable Collection<RangeHighlighter> outHighlighters) {
    RangeHighlighter highlighter = editor.getMarkupModel().addRangeHighlighter(startOffset, endOffset, HighlighterLayer.SELECTION - 1, attributes, HighlighterTargetArea.EXACT_RANGE);
    if (outHighlighters != null) outHighlighters.add(highlighter);
    if (hideByTextChange) {
      editor.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent event) {
          event.getDocument().removeDocumentListener(this);
          removeSegmentHighlighter(editor, highlighter);
        }
      });
    }
  }

  public boolean removeSegmentHighlighter(@NotNull Editor editor, @NotNull RangeHighlighter highlighter) {
    if (!highlighter.isValid()) return false;
    editor.getMarkupModel().removeHighlighter(highlighter);
    return true;
  }
}

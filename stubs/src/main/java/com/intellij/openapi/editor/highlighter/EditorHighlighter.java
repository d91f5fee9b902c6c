// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;

/** Colours an editor's text by its tokens. */
public interface EditorHighlighter {
  /** The text to colour: the editor sets it after each change. */
  void setText(CharSequence text);

  HighlighterIterator createIterator(int startOffset);

  void setColorScheme(EditorColorsScheme scheme);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.psi.tree.IElementType;

/** Walks the highlighted tokens of an editor's text. */
public interface HighlighterIterator {
  TextAttributes getTextAttributes();

  int getStart();

  int getEnd();

  IElementType getTokenType();

  void advance();

  boolean atEnd();
}

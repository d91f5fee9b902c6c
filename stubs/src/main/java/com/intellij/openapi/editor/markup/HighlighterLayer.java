// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.markup;

/** Painting order of highlighters: a higher layer paints over a lower one. */
public interface HighlighterLayer {
  int CARET_ROW = 1000;
  int SYNTAX = 2000;
  int ADDITIONAL_SYNTAX = 3000;
  int GUARDED_BLOCKS = 3500;
  int WEAK_WARNING = 3750;
  int WARNING = 4000;
  int ERROR = 5000;
  int SELECTION = 6000;
  int FIRST = 0;
  int LAST = SELECTION;
}

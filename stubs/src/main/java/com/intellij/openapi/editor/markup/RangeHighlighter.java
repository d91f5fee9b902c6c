// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

/** A range of a document painted with text attributes by the editors that show its markup model. */
public interface RangeHighlighter extends RangeMarker {
  RangeHighlighter[] EMPTY_ARRAY = new RangeHighlighter[0];

  int getLayer();

  HighlighterTargetArea getTargetArea();

  TextAttributes getTextAttributes();

  void setTextAttributes(TextAttributes textAttributes);

  Object getErrorStripeTooltip();

  void setErrorStripeTooltip(Object tooltip);
}

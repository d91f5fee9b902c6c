// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

public class RangeHighlighterImpl extends RangeMarkerImpl implements RangeHighlighter {
  private final MarkupModelImpl myModel;
  private final int myLayer;
  private final HighlighterTargetArea myTargetArea;
  private TextAttributes myTextAttributes;
  private Object myTooltip;

  RangeHighlighterImpl(MarkupModelImpl model, int start, int end, int layer, HighlighterTargetArea targetArea, TextAttributes attributes) {
    super((DocumentImpl)model.getDocument(), start, end);
    myModel = model;
    myLayer = layer;
    myTargetArea = targetArea;
    myTextAttributes = attributes;
  }

  @Override
  public int getLayer() {
    return myLayer;
  }

  @Override
  public HighlighterTargetArea getTargetArea() {
    return myTargetArea;
  }

  @Override
  public TextAttributes getTextAttributes() {
    return myTextAttributes;
  }

  @Override
  public void setTextAttributes(TextAttributes textAttributes) {
    myTextAttributes = textAttributes;
    myModel.fireChanged();
  }

  @Override
  public Object getErrorStripeTooltip() {
    return myTooltip;
  }

  @Override
  public void setErrorStripeTooltip(Object tooltip) {
    myTooltip = tooltip;
  }

  @Override
  public void dispose() {
    myModel.removeHighlighter(this);
  }

  void invalidate() {
    super.dispose();
  }
}

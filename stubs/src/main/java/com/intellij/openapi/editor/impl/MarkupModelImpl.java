// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds highlighters over a document; the editors that show it repaint when it changes. */
public class MarkupModelImpl extends UserDataHolderBase implements MarkupModel {
  private final Document myDocument;
  private final List<RangeHighlighterImpl> myHighlighters = new ArrayList<>();
  private final List<Runnable> myChangeListeners = new CopyOnWriteArrayList<>();

  public MarkupModelImpl(@NotNull Document document) {
    myDocument = document;
  }

  @NotNull
  @Override
  public Document getDocument() {
    return myDocument;
  }

  @NotNull
  @Override
  public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes, @NotNull HighlighterTargetArea targetArea) {
    int length = myDocument.getTextLength();
    // Offsets outside the document are clamped into 0..length in this stub (start 5, end 50 on a
    // 20-character document gives 5..20), unlike IntelliJ, whose range markers throw on such
    // offsets.
    RangeHighlighterImpl highlighter = new RangeHighlighterImpl(this, Math.max(0, Math.min(startOffset, length)), Math.max(0, Math.min(endOffset, length)), layer, targetArea, textAttributes);
    ((DocumentImpl)myDocument).registerMarker(highlighter);
    synchronized (myHighlighters) {
      myHighlighters.add(highlighter);
    }
    fireChanged();
    return highlighter;
  }

  @NotNull
  @Override
  public RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes textAttributes) {
    return addRangeHighlighter(myDocument.getLineStartOffset(line), myDocument.getLineEndOffset(line), layer, textAttributes, HighlighterTargetArea.LINES_IN_RANGE);
  }

  @Override
  public void removeHighlighter(@NotNull RangeHighlighter highlighter) {
    boolean removed;
    synchronized (myHighlighters) {
      removed = myHighlighters.remove(highlighter);
    }
    if (highlighter instanceof RangeHighlighterImpl) ((RangeHighlighterImpl)highlighter).invalidate();
    if (removed) fireChanged();
  }

  @Override
  public void removeAllHighlighters() {
    List<RangeHighlighterImpl> all;
    synchronized (myHighlighters) {
      all = new ArrayList<>(myHighlighters);
      myHighlighters.clear();
    }
    for (RangeHighlighterImpl highlighter : all) highlighter.invalidate();
    if (!all.isEmpty()) fireChanged();
  }

  /** The valid highlighters, lowest layer first. */
  @NotNull
  @Override
  public RangeHighlighter[] getAllHighlighters() {
    List<RangeHighlighter> result = new ArrayList<>();
    synchronized (myHighlighters) {
      myHighlighters.removeIf(h -> !h.isValid());
      result.addAll(myHighlighters);
    }
    result.sort(Comparator.comparingInt(RangeHighlighter::getLayer));
    return result.toArray(RangeHighlighter.EMPTY_ARRAY);
  }

  public void addChangeListener(Runnable listener) {
    myChangeListeners.add(listener);
  }

  public void removeChangeListener(Runnable listener) {
    myChangeListeners.remove(listener);
  }

  void fireChanged() {
    for (Runnable listener : myChangeListeners) listener.run();
  }
}

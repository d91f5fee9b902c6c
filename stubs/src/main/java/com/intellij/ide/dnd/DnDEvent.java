// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

import com.intellij.ui.awt.RelativeRectangle;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;

/** A drag over (or a drop on) a target. */
public interface DnDEvent {
  interface DropTargetHighlightingType {
    int RECTANGLE = 1;
    int FILLED_RECTANGLE = 2;
    int H_ARROWS = 4;
    int V_ARROWS = 8;
    int TEXT = 16;
    int ERROR_TEXT = 32;
  }

  DnDAction getAction();

  /** What the drag carries: the source's object, or the transferable of a drag from outside. */
  Object getAttachedObject();

  boolean isDataFlavorSupported(DataFlavor flavor);

  Object getTransferData(DataFlavor flavor);

  Point getPoint();

  Point getPointOn(Component component);

  Component getCurrentOverComponent();

  boolean isDropPossible();

  void setDropPossible(boolean possible);

  void setDropPossible(boolean possible, String expectedDropResult);

  String getExpectedDropResult();

  void setHighlighting(RelativeRectangle rectangle, int highlightingType);

  void hideHighlighter();

  boolean delegateUpdateTo(DnDTarget target);

  void delegateDropTo(DnDTarget target);
}

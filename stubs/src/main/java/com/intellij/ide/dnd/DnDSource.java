// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

import com.intellij.openapi.util.Pair;

import java.awt.Image;
import java.awt.Point;

/** Where drags start: says whether one can start, what it carries and how it looks. */
public interface DnDSource {
  boolean canStartDragging(DnDAction action, Point dragOrigin);

  DnDDragStartBean startDragging(DnDAction action, Point dragOrigin);

  Pair<Image, Point> createDraggedImage(DnDAction action, Point dragOrigin);

  void dragDropEnd();

  void dropActionChanged(int gestureModifiers);
}

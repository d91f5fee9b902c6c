// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

import java.awt.Image;
import java.awt.Point;

/** Where drags end: update says (on the event) whether a drop is possible there; drop takes it. */
public interface DnDTarget {
  boolean update(DnDEvent event);

  void drop(DnDEvent event);

  void cleanUpOnLeave();

  void updateDraggedImage(Image image, Point dropPoint, Point imageOffset);
}

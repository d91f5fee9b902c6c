// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

import java.awt.Point;

/** What a drag carries (the attached object) and where it started. */
public class DnDDragStartBean {
  private final Object myAttached;
  private final Point myPoint;

  public DnDDragStartBean(Object attached) {
    this(attached, null);
  }

  public DnDDragStartBean(Object attached, Point point) {
    myAttached = attached;
    myPoint = point;
  }

  public Object getAttachedObject() {
    return myAttached;
  }

  public Point getPoint() {
    return myPoint;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem.impl;

/** Mouse gestures: the stand-in knows of no trackpad, so wheel events are plain wheel events. */
public class MouseGestureManager {
  private static final MouseGestureManager ourInstance = new MouseGestureManager();

  public static MouseGestureManager getInstance() {
    return ourInstance;
  }

  public boolean hasTrackpad() {
    return false;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui.layout;

/** Where in a run layout a content goes. */
public enum PlaceInGrid {
  left, center, right, bottom
}

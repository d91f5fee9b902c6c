// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.components;

import java.awt.Point;

/** Zooms a component's content; it answers where the given point lands after the zoom. */
public interface Magnificator {
  String CLIENT_PROPERTY_KEY = "JComponent.magnificator";

  Point magnify(double magnification, Point at);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

/** A short-lived message bubble shown next to a point. */
public interface Balloon extends Disposable {
  enum Position { below, above, atLeft, atRight }

  void show(RelativePoint target, Position preferredPosition);

  void hide();

  boolean isDisposed();
}

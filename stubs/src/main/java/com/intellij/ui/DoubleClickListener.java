// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import java.awt.event.MouseEvent;

/** Calls onDoubleClick for the second click of a double click. */
public abstract class DoubleClickListener extends ClickListener {
  protected abstract boolean onDoubleClick(MouseEvent event);

  @Override
  public final boolean onClick(MouseEvent event, int clickCount) {
    return clickCount == 2 && onDoubleClick(event);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.JList;

/** A coloured list cell renderer whose subclass customizes it in doCustomize. */
public abstract class ColoredListCellRendererWrapper<T> extends ColoredListCellRenderer<T> {
  @Override
  protected final void customizeCellRenderer(JList list, T value, int index, boolean selected, boolean hasFocus) {
    doCustomize(list, value, index, selected, hasFocus);
  }

  protected abstract void doCustomize(JList list, T value, int index, boolean selected, boolean hasFocus);
}

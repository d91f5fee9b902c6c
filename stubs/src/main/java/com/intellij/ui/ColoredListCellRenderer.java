// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.Component;

/** A list cell renderer that the subclass fills with coloured fragments. */
public abstract class ColoredListCellRenderer<T> extends SimpleColoredComponent implements ListCellRenderer {
  protected boolean mySelected;
  protected boolean myFocused;

  @Override
  @SuppressWarnings("unchecked")
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean hasFocus) {
    clear();
    mySelected = selected;
    myFocused = hasFocus;
    setFont(list.getFont());
    setBackground(selected ? list.getSelectionBackground() : list.getBackground());
    setForeground(selected ? list.getSelectionForeground() : list.getForeground());
    customizeCellRenderer(list, (T)value, index, selected, hasFocus);
    return this;
  }

  protected abstract void customizeCellRenderer(JList list, T value, int index, boolean selected, boolean hasFocus);
}

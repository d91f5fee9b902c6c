// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.Color;
import java.awt.Component;

/** A list cell renderer over the default one: the subclass sets the text, icon and colours per value. */
public abstract class ListCellRendererWrapper<T> implements ListCellRenderer<T> {
  private final DefaultListCellRenderer myDefaultRenderer = new DefaultListCellRenderer();
  private String myText;
  private Icon myIcon;
  private String myToolTipText;
  private Color myForeground;
  private Color myBackground;
  private boolean mySeparator;

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    myText = value == null ? "" : String.valueOf(value);
    myIcon = null;
    myToolTipText = null;
    myForeground = null;
    myBackground = null;
    mySeparator = false;
    customize((JList)list, value, index, selected, hasFocus);
    if (mySeparator) return new JSeparator();
    JLabel label = (JLabel)myDefaultRenderer.getListCellRendererComponent(list, myText, index, selected, hasFocus);
    label.setIcon(myIcon);
    label.setToolTipText(myToolTipText);
    if (myForeground != null) label.setForeground(myForeground);
    if (myBackground != null) label.setBackground(myBackground);
    return label;
  }

  public abstract void customize(JList list, T value, int index, boolean selected, boolean hasFocus);

  public final void setText(String text) { myText = text; }
  public final void setIcon(Icon icon) { myIcon = icon; }
  public final void setToolTipText(String text) { myToolTipText = text; }
  public final void setForeground(Color color) { myForeground = color; }
  public final void setBackground(Color color) { myBackground = color; }
  public final void setSeparator() { mySeparator = true; }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import javax.swing.*;
import java.awt.Dimension;

/** A square "..." button as tall as the component beside it. */
public class FixedSizeButton extends JButton {
  private JComponent myComponent;
  private int mySize;

  public FixedSizeButton() {
    this(null, -1);
  }

  public FixedSizeButton(int size) {
    this(null, size);
  }

  public FixedSizeButton(JComponent component) {
    this(component, -1);
  }

  private FixedSizeButton(JComponent component, int size) {
    super("...");
    myComponent = component;
    mySize = size;
    setMargin(new java.awt.Insets(0, 0, 0, 0));
    setFocusable(false);
  }

  public void setAttachedComponent(JComponent component) {
    myComponent = component;
    revalidate();
  }

  /** Makes the button this many pixels square. */
  public void setSize(int size) {
    mySize = size;
    revalidate();
  }

  public JComponent getAttachedComponent() {
    return myComponent;
  }

  @Override
  public Dimension getPreferredSize() {
    int size = mySize > 0 ? mySize : myComponent != null ? myComponent.getPreferredSize().height : super.getPreferredSize().height;
    size = Math.max(size, 16);
    return new Dimension(Math.max(size, super.getPreferredSize().width), size);
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }
}

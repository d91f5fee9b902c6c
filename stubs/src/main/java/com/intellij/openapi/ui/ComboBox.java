// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import javax.swing.*;
import java.awt.Dimension;

/** A combo box that can be given a minimum preferred width. */
public class ComboBox<E> extends JComboBox<E> {
  private final int myMinimumAndPreferredWidth;

  public ComboBox() {
    this(-1);
  }

  public ComboBox(int width) {
    myMinimumAndPreferredWidth = width;
  }

  public ComboBox(ComboBoxModel<E> model) {
    this(model, -1);
  }

  public ComboBox(ComboBoxModel<E> model, int width) {
    super(model);
    myMinimumAndPreferredWidth = width;
  }

  public ComboBox(E[] items) {
    this(items, -1);
  }

  public ComboBox(E[] items, int width) {
    super(items);
    myMinimumAndPreferredWidth = width;
  }

  /** The stand-in's combo boxes always use the Swing popup. */
  public void setSwingPopup(boolean swingPopup) {
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    if (myMinimumAndPreferredWidth > 0 && !isPreferredSizeSet()) size.width = Math.max(size.width, myMinimumAndPreferredWidth);
    return size;
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension size = super.getMinimumSize();
    if (myMinimumAndPreferredWidth > 0) size.width = Math.max(size.width, myMinimumAndPreferredWidth);
    return size;
  }
}

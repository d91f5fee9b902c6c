// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.*;
import java.awt.Graphics;
import java.util.Collection;

/** A JList that paints a status text when it has no items. */
public class JBList<E> extends JList<E> {
  private final StatusText myEmptyText = new StatusText(this);

  public JBList() {
    super(new DefaultListModel<>());
  }

  public JBList(ListModel<E> model) {
    super(model);
  }

  @SafeVarargs
  public JBList(E... items) {
    super(model(java.util.Arrays.asList(items)));
  }

  public JBList(Collection<? extends E> items) {
    super(model(items));
  }

  private static <E> DefaultListModel<E> model(Collection<? extends E> items) {
    DefaultListModel<E> model = new DefaultListModel<>();
    for (E item : items) model.addElement(item);
    return model;
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }

  public void setEmptyText(String text) {
    myEmptyText.setText(text);
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getModel().getSize() == 0) myEmptyText.paint(this, g);
  }
}

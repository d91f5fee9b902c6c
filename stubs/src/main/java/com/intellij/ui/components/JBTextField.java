// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextField;
import java.awt.Graphics;

/** A text field that shows a grey hint while it is empty and not focused. */
public class JBTextField extends JTextField {
  private final StatusText myEmptyText = new StatusText(this);

  public JBTextField() {
    this("");
  }

  public JBTextField(int columns) {
    super(columns);
    myEmptyText.clear();
  }

  public JBTextField(String text) {
    super(text);
    myEmptyText.clear();
  }

  public JBTextField(String text, int columns) {
    super(text, columns);
    myEmptyText.clear();
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getText().isEmpty() && !hasFocus()) myEmptyText.paintInline(this, g);
  }
}

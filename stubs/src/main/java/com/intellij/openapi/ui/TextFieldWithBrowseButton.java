// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import javax.swing.JTextField;
import java.awt.event.ActionListener;

/** A text field with a "..." button after it. */
public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  public TextFieldWithBrowseButton() {
    this(new JTextField(), null);
  }

  public TextFieldWithBrowseButton(JTextField field) {
    this(field, null);
  }

  public TextFieldWithBrowseButton(JTextField field, ActionListener browseActionListener) {
    super(field, browseActionListener);
  }

  public TextFieldWithBrowseButton(ActionListener browseActionListener) {
    this(new JTextField(), browseActionListener);
  }

  public JTextField getTextField() {
    return getChildComponent();
  }

  public String getText() {
    return getTextField().getText();
  }

  public void setText(String text) {
    getTextField().setText(text);
  }

  public void setEditable(boolean editable) {
    getTextField().setEditable(editable);
  }
}

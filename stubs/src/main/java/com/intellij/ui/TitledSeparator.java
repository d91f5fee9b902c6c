// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.*;

/** A label followed by a horizontal line, heading a group of fields. */
public class TitledSeparator extends JPanel {
  protected final JLabel myLabel = new JLabel();
  protected final JSeparator mySeparator = new JSeparator(SwingConstants.HORIZONTAL);
  private String myOriginalText;

  public TitledSeparator() {
    this("");
  }

  public TitledSeparator(String text) {
    this(text, null);
  }

  public TitledSeparator(String text, JComponent labelFor) {
    super(new GridBagLayout());
    add(myLabel, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 8), 0, 0));
    add(mySeparator, new GridBagConstraints(1, 0, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
    setText(text);
    setLabelFor(labelFor);
    setOpaque(false);
  }

  public String getText() {
    return myOriginalText;
  }

  public void setText(String text) {
    myOriginalText = text;
    // The stub drops every '&' and sets no mnemonic, whereas the platform turns the letter marked
    // by '&' into the label's mnemonic.
    myLabel.setText(text == null ? "" : text.replace("&", ""));
  }

  public JLabel getLabel() {
    return myLabel;
  }

  public void setLabelFor(JComponent component) {
    myLabel.setLabelFor(component);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myLabel.setEnabled(enabled);
    mySeparator.setEnabled(enabled);
  }
}

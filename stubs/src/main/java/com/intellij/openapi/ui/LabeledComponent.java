// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import javax.swing.*;
import java.awt.*;

/** A component with a label beside or above it (north by default). */
public class LabeledComponent<Comp extends JComponent> extends JPanel {
  private final JLabel myLabel = new JLabel();
  private Comp myComponent;
  private String myLabelLocation = BorderLayout.NORTH;
  private String myRawText = "";

  public LabeledComponent() {
    super(new BorderLayout(5, 2));
    add(myLabel, myLabelLocation);
  }

  public static <Comp extends JComponent> LabeledComponent<Comp> create(Comp component, String text) {
    LabeledComponent<Comp> labeled = new LabeledComponent<>();
    labeled.setComponent(component);
    labeled.setText(text);
    return labeled;
  }

  /** A '&' in the text marks the mnemonic. */
  public void setText(String text) {
    myRawText = text == null ? "" : text;
    int index = myRawText.indexOf('&');
    myLabel.setText(myRawText.replaceFirst("&", ""));
    if (index >= 0 && index + 1 < myRawText.length()) {
      myLabel.setDisplayedMnemonic(Character.toUpperCase(myRawText.charAt(index + 1)));
      myLabel.setDisplayedMnemonicIndex(index);
    }
  }

  public String getText() {
    return myLabel.getText();
  }

  public String getRawText() {
    return myRawText;
  }

  public JLabel getLabel() {
    return myLabel;
  }

  public Comp getComponent() {
    return myComponent;
  }

  public void setComponent(Comp component) {
    if (myComponent != null) remove(myComponent);
    myComponent = component;
    if (component != null) {
      add(component, BorderLayout.CENTER);
      myLabel.setLabelFor(component);
    }
    revalidate();
  }

  /** One of the BorderLayout sides: "North", "West", "South", "East". */
  public void setLabelLocation(String borderConstraint) {
    myLabelLocation = borderConstraint;
    remove(myLabel);
    add(myLabel, borderConstraint);
    revalidate();
  }

  public String getLabelLocation() {
    return myLabelLocation;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myLabel.setEnabled(enabled);
    if (myComponent != null) myComponent.setEnabled(enabled);
  }
}

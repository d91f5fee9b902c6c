// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.ui.FixedSizeButton;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ActionListener;

/** A field with its label above it and, when a browse listener is given, a "..." button after it. */
public abstract class AbstractFieldPanel extends JPanel {
  private final JComponent myComponent;
  private final JLabel myLabel = new JLabel();
  private String myLabelText;
  private ActionListener myBrowseButtonActionListener;
  protected Runnable myChangeListener;
  private FixedSizeButton myBrowseButton;

  /**
   * In this stub, viewerDialogTitle is ignored. The platform panel keeps it as the title of the
   * dialog that shows the field's text.
   */
  protected AbstractFieldPanel(JComponent component, String labelText, String viewerDialogTitle, ActionListener browseButtonActionListener,
                               Runnable changeListener) {
    super(new BorderLayout(2, 2));
    myComponent = component;
    myLabelText = labelText;
    myBrowseButtonActionListener = browseButtonActionListener;
    myChangeListener = changeListener;
  }

  public abstract String getText();

  public abstract void setText(String text);

  public JComponent getComponent() {
    return myComponent;
  }

  public JLabel getFieldLabel() {
    return myLabel;
  }

  public final void setLabelText(String labelText) {
    myLabelText = labelText;
    applyLabelText();
  }

  private void applyLabelText() {
    String text = myLabelText == null ? "" : myLabelText;
    int index = text.indexOf('&');
    myLabel.setText(text.replaceFirst("&", ""));
    if (index >= 0 && index + 1 < text.length()) {
      myLabel.setDisplayedMnemonic(Character.toUpperCase(text.charAt(index + 1)));
      myLabel.setDisplayedMnemonicIndex(index);
    }
    myLabel.setVisible(!text.isEmpty());
    myLabel.setLabelFor(myComponent);
  }

  public void setBrowseButtonActionListener(ActionListener listener) {
    myBrowseButtonActionListener = listener;
  }

  public FixedSizeButton getBrowseButton() {
    return myBrowseButton;
  }

  public void setChangeListener(Runnable runnable) {
    myChangeListener = runnable;
  }

  /** Lays the label, the field and the browse button out; it may be called again after a change. */
  public void createComponent() {
    removeAll();
    applyLabelText();
    add(myLabel, BorderLayout.NORTH);
    JPanel fieldPanel = new JPanel(new BorderLayout(2, 0));
    fieldPanel.setOpaque(false);
    fieldPanel.add(myComponent, BorderLayout.CENTER);
    if (myBrowseButtonActionListener != null) {
      myBrowseButton = new FixedSizeButton(myComponent);
      myBrowseButton.addActionListener(myBrowseButtonActionListener);
      fieldPanel.add(myBrowseButton, BorderLayout.EAST);
    }
    add(fieldPanel, BorderLayout.CENTER);
    revalidate();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myLabel.setEnabled(enabled);
    myComponent.setEnabled(enabled);
    if (myBrowseButton != null) myBrowseButton.setEnabled(enabled);
  }

  @Override
  public void requestFocus() {
    myComponent.requestFocus();
  }
}

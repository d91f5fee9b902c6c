// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import java.awt.event.ActionListener;

/** A labelled text field; the change listener hears every edit. */
public class FieldPanel extends AbstractFieldPanel {
  private final JTextField myTextField;

  public FieldPanel() {
    this(new JTextField(30), null, null, null, null);
  }

  public FieldPanel(String labelText, String viewerDialogTitle, ActionListener browseButtonActionListener, Runnable documentListener) {
    this(new JTextField(30), labelText, viewerDialogTitle, browseButtonActionListener, documentListener);
  }

  public FieldPanel(JTextField textField, String labelText, String viewerDialogTitle, ActionListener browseButtonActionListener,
                    Runnable documentListener) {
    super(textField, labelText, viewerDialogTitle, browseButtonActionListener, documentListener);
    myTextField = textField;
    textField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        if (myChangeListener != null) myChangeListener.run();
      }
    });
    createComponent();
  }

  public JTextField getTextField() {
    return myTextField;
  }

  @Override
  public String getText() {
    return myTextField.getText();
  }

  @Override
  public void setText(String text) {
    myTextField.setText(text);
  }

  public void setEditable(boolean editable) {
    myTextField.setEditable(editable);
  }
}

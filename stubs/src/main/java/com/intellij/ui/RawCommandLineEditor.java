// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.ui.FixedSizeButton;

import javax.swing.*;
import javax.swing.text.Document;
import java.awt.BorderLayout;

/** A one-line field for command-line arguments, with a button that edits them one per line. */
public class RawCommandLineEditor extends JPanel {
  private final JTextField myTextField = new JTextField();
  private String myDialogCaption = "";

  public RawCommandLineEditor() {
    super(new BorderLayout(2, 0));
    add(myTextField, BorderLayout.CENTER);
    FixedSizeButton button = new FixedSizeButton(myTextField);
    button.addActionListener(e -> editInDialog());
    add(button, BorderLayout.EAST);
  }

  private void editInDialog() {
    // Splits on any whitespace and joins with single spaces, so a quoted argument that contains
    // spaces becomes several lines. IntelliJ's editor honours quotes when it splits and joins.
    JTextArea area = new JTextArea(String.join("\n", myTextField.getText().trim().split("\\s+")), 10, 40);
    int answer = JOptionPane.showConfirmDialog(this, new JScrollPane(area), myDialogCaption, JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.PLAIN_MESSAGE);
    if (answer == JOptionPane.OK_OPTION) myTextField.setText(area.getText().trim().replaceAll("\\s*\\n\\s*", " "));
  }

  public JTextField getTextField() {
    return myTextField;
  }

  public Document getDocument() {
    return myTextField.getDocument();
  }

  public String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }

  public void setDialogCaption(String caption) {
    myDialogCaption = caption == null ? "" : caption;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myTextField.setEnabled(enabled);
  }
}

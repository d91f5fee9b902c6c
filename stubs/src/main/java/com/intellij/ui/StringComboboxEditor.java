// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import javax.swing.*;
import java.awt.Component;
import java.awt.event.ActionListener;

/** Edits the text of an editable combo box in an {@link EditorTextField} of the given file type. */
public class StringComboboxEditor implements ComboBoxEditor {
  private final EditorTextField myField;
  private final JComboBox myComboBox;

  public StringComboboxEditor(Project project, FileType fileType, JComboBox comboBox) {
    myComboBox = comboBox;
    myField = new EditorTextField(EditorFactory.getInstance().createDocument(""), project, fileType, false, true);
  }

  public EditorTextField getField() {
    return myField;
  }

  @Override
  public Component getEditorComponent() {
    return myField;
  }

  @Override
  public void setItem(Object item) {
    String text = item == null ? "" : item.toString();
    if (!text.equals(myField.getText())) myField.setText(text);
  }

  @Override
  public Object getItem() {
    return myField.getText();
  }

  @Override
  public void selectAll() {
    if (myField.getEditor() != null) myField.getEditor().getSelectionModel().setSelection(0, myField.getDocument().getTextLength());
  }

  @Override
  public void addActionListener(ActionListener l) {
  }

  @Override
  public void removeActionListener(ActionListener l) {
  }
}

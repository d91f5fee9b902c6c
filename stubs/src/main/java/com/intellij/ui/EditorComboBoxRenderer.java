// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.Component;

/** Renders the items of a combo box that has a {@link StringComboboxEditor}, in the editor's font. */
public class EditorComboBoxRenderer extends DefaultListCellRenderer {
  private final ComboBoxEditor myEditor;

  public EditorComboBoxRenderer(ComboBoxEditor editor) {
    myEditor = editor;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    Component component = super.getListCellRendererComponent(list, value == null ? "" : value.toString(), index, isSelected, cellHasFocus);
    Component editorComponent = myEditor.getEditorComponent();
    if (editorComponent != null && editorComponent.getFont() != null) component.setFont(editorComponent.getFont());
    return component;
  }
}

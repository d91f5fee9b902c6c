// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import java.awt.Component;

/** How a browse button reads and writes the text of the component it serves. */
public interface TextComponentAccessor<T extends Component> {
  TextComponentAccessor<JTextField> TEXT_FIELD_WHOLE_TEXT = new TextComponentAccessor<JTextField>() {
    @Override
    public String getText(JTextField component) {
      return component.getText();
    }

    @Override
    public void setText(JTextField component, String text) {
      component.setText(text);
    }
  };

  TextComponentAccessor<JComboBox> STRING_COMBOBOX_WHOLE_TEXT = new TextComponentAccessor<JComboBox>() {
    @Override
    public String getText(JComboBox component) {
      Object item = component.getEditor() != null && component.isEditable() ? component.getEditor().getItem() : component.getSelectedItem();
      return item == null ? "" : item.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setText(JComboBox component, String text) {
      component.setSelectedItem(text);
    }
  };

  String getText(T component);

  void setText(T component, String text);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import javax.swing.*;
import java.awt.Component;
import java.util.List;

/** A table cell editor with a combo box that offers the items the subclass gives. */
public abstract class ComboBoxCellEditor extends DefaultCellEditor {
  public ComboBoxCellEditor() {
    super(new JComboBox<String>());
    setClickCountToStart(2);
  }

  protected abstract List<String> getComboBoxItems();

  protected boolean isComboboxEditable() {
    return false;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    JComboBox<String> comboBox = (JComboBox<String>)getComponent();
    comboBox.setModel(new DefaultComboBoxModel<>(getComboBoxItems().toArray(new String[0])));
    comboBox.setEditable(isComboboxEditable());
    comboBox.setSelectedItem(value);
    return comboBox;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.Component;

/** Edits a boolean cell with a check box that toggles on the first click. */
public class BooleanTableCellEditor extends DefaultCellEditor {
  public BooleanTableCellEditor() {
    super(new JCheckBox());
    JCheckBox checkBox = (JCheckBox)getComponent();
    checkBox.setHorizontalAlignment(SwingConstants.CENTER);
    checkBox.setBorder(null);
    setClickCountToStart(1);
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    Component component = super.getTableCellEditorComponent(table, value instanceof Boolean ? value : Boolean.FALSE, isSelected, row, column);
    component.setBackground(table.getSelectionBackground());
    return component;
  }
}

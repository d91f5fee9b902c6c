// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

/** Shows a boolean cell as a centred check box; a non-boolean value shows an empty cell. */
public class BooleanTableCellRenderer extends JCheckBox implements TableCellRenderer {
  private final JPanel myPanel = new JPanel();

  public BooleanTableCellRenderer() {
    this(SwingConstants.CENTER);
  }

  public BooleanTableCellRenderer(int horizontalAlignment) {
    setHorizontalAlignment(horizontalAlignment);
    setVerticalAlignment(SwingConstants.CENTER);
    setBorder(null);
    setOpaque(true);
    myPanel.setOpaque(true);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (value instanceof String) value = Boolean.parseBoolean((String)value);
    JComponent result = value instanceof Boolean ? this : myPanel;
    if (value instanceof Boolean) setSelected((Boolean)value);
    result.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    result.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    setEnabled(table.isCellEditable(row, column));
    return result;
  }
}

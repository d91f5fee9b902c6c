// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import javax.swing.*;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;
import java.util.EventObject;

/** Shows a cell as the text of its value; edits it with a combo box of the given values. */
public class ComboBoxTableRenderer<T> extends JLabel implements TableCellRenderer, TableCellEditor {
  private final T[] myValues;
  private final JComboBox<T> myComboBox;
  private final DefaultCellEditor myEditor;

  public ComboBoxTableRenderer(T[] values) {
    myValues = values;
    setOpaque(true);
    setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
    myComboBox = new JComboBox<>(values);
    myComboBox.setRenderer(new DefaultListCellRenderer() {
      @Override
      @SuppressWarnings("unchecked")
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, value == null ? "" : getTextFor((T)value), index, isSelected, cellHasFocus);
      }
    });
    // The platform editor opens a popup list of the values; this stub edits with a Swing combo box
    // that starts on one click and shows its popup on a later event-loop turn, once the box is on
    // screen.
    myEditor = new DefaultCellEditor(myComboBox);
    myEditor.setClickCountToStart(1);
  }

  public T[] getValues() {
    return myValues;
  }

  protected String getTextFor(T value) {
    return value.toString();
  }

  protected Icon getIconFor(T value) {
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    setText(value == null ? "" : getTextFor((T)value));
    setIcon(value == null ? null : getIconFor((T)value));
    setFont(table.getFont());
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    return this;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    Component component = myEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
    SwingUtilities.invokeLater(() -> {
      if (myComboBox.isShowing()) myComboBox.showPopup();
    });
    return component;
  }

  @Override public Object getCellEditorValue() { return myEditor.getCellEditorValue(); }
  @Override public boolean isCellEditable(EventObject anEvent) { return myEditor.isCellEditable(anEvent); }
  @Override public boolean shouldSelectCell(EventObject anEvent) { return myEditor.shouldSelectCell(anEvent); }
  @Override public boolean stopCellEditing() { return myEditor.stopCellEditing(); }
  @Override public void cancelCellEditing() { myEditor.cancelCellEditing(); }
  @Override public void addCellEditorListener(CellEditorListener l) { myEditor.addCellEditorListener(l); }
  @Override public void removeCellEditorListener(CellEditorListener l) { myEditor.removeCellEditorListener(l); }
}

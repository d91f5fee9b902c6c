// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.table;

import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.EditableModel;

import javax.swing.*;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import java.awt.Component;
import java.util.EventObject;

/**
 * Shows the rows of a many-column table as a one-column list: each row is painted by
 * {@link #getRowRenderer} and edited in place by the panel {@link #getRowEditor} gives.
 */
public abstract class JBListTable {
  protected final JTable myInternalTable;
  private final JBTable myMainTable;

  public JBListTable(JTable internalTable) {
    myInternalTable = internalTable;
    myMainTable = new JBTable(new ListModel()) {
      @Override
      public TableCellEditor getCellEditor(int row, int column) {
        return new RowCellEditor();
      }

      @Override
      public javax.swing.table.TableCellRenderer getCellRenderer(int row, int column) {
        return (table, value, isSelected, hasFocus, r, c) -> getRowRenderer(myInternalTable, r, isSelected, hasFocus);
      }

      @Override
      public void doLayout() {
        super.doLayout();
        updateRowHeights();
      }
    };
    myMainTable.setTableHeader(null);
    myMainTable.setShowGrid(false);
    myInternalTable.getModel().addTableModelListener(e -> {
      AbstractTableModel outer = (AbstractTableModel)myMainTable.getModel();
      if (e.getFirstRow() == TableModelEvent.HEADER_ROW) outer.fireTableDataChanged();
      else outer.fireTableChanged(new TableModelEvent(outer, e.getFirstRow(), e.getLastRow(), TableModelEvent.ALL_COLUMNS, e.getType()));
      updateRowHeights();
    });
  }

  private void updateRowHeights() {
    boolean changed = false;
    for (int row = 0; row < myMainTable.getRowCount(); row++) {
      Component c = myMainTable.isEditing() && myMainTable.getEditingRow() == row
                    ? myMainTable.getEditorComponent()
                    : getRowRenderer(myInternalTable, row, false, false);
      int height = Math.max(16, c == null ? 16 : c.getPreferredSize().height);
      if (myMainTable.getRowHeight(row) != height) {
        myMainTable.setRowHeight(row, height);
        changed = true;
      }
    }
    // a height changed while the table is laid out is laid out again afterwards
    if (changed) SwingUtilities.invokeLater(myMainTable::revalidate);
  }

  public JTable getTable() {
    return myMainTable;
  }

  protected abstract JComponent getRowRenderer(JTable table, int row, boolean selected, boolean focused);

  protected abstract JBTableRowEditor getRowEditor(int row);

  /** The outer one-column model: its rows are the internal rows, and editing goes to the internal model. */
  private class ListModel extends AbstractTableModel implements EditableModel {
    @Override
    public int getRowCount() {
      return myInternalTable.getModel().getRowCount();
    }

    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      return rowIndex;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return true;
    }

    private EditableModel internal() {
      TableModel model = myInternalTable.getModel();
      return model instanceof EditableModel ? (EditableModel)model : null;
    }

    @Override
    public void addRow() {
      if (internal() != null) internal().addRow();
    }

    @Override
    public void removeRow(int index) {
      if (myMainTable.isEditing()) myMainTable.getCellEditor().cancelCellEditing();
      if (internal() != null) internal().removeRow(index);
    }

    @Override
    public void exchangeRows(int oldIndex, int newIndex) {
      if (internal() != null) internal().exchangeRows(oldIndex, newIndex);
    }

    @Override
    public boolean canExchangeRows(int oldIndex, int newIndex) {
      return internal() != null && internal().canExchangeRows(oldIndex, newIndex);
    }
  }

  /** Edits a row in the panel the subclass gives; the panel's fields change the row item itself. */
  private class RowCellEditor extends AbstractCellEditor implements TableCellEditor {
    private int myRow = -1;

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      myRow = row;
      JBTableRowEditor editor = getRowEditor(row);
      editor.prepareEditor(myInternalTable, row);
      SwingUtilities.invokeLater(() -> {
        JComponent focused = editor.getPreferredFocusedComponent();
        if (focused != null) focused.requestFocusInWindow();
        updateRowHeights();
      });
      return editor;
    }

    @Override
    public boolean isCellEditable(EventObject e) {
      return !(e instanceof java.awt.event.MouseEvent) || ((java.awt.event.MouseEvent)e).getClickCount() >= 2;
    }

    @Override
    public Object getCellEditorValue() {
      return myRow;
    }

    @Override
    public boolean stopCellEditing() {
      boolean stopped = super.stopCellEditing();
      if (stopped && myRow >= 0 && myRow < myInternalTable.getModel().getRowCount() && myInternalTable.getModel() instanceof AbstractTableModel) {
        ((AbstractTableModel)myInternalTable.getModel()).fireTableChanged(new TableModelEvent(myInternalTable.getModel(), myRow));
      }
      return stopped;
    }
  }
}

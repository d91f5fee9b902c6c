// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.table;

import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.EditableModel;

import javax.swing.*;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
        if (isEditing()) getEditorComponent().setBounds(getCellRect(getEditingRow(), 0, false));
      }

      @Override
      public void columnMarginChanged(ChangeEvent e) {
        // the row editor stays open while the table is resized; doLayout gives it the row's new size
        resizeAndRepaint();
      }
    };
    // a double click opens the row's editor (see RowCellEditor.isCellEditable)
    myMainTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int row = myMainTable.rowAtPoint(e.getPoint());
        if (e.getClickCount() == 2 && row >= 0) myMainTable.editCellAt(row, 0);
      }
    });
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
      editor.prepareEditor(myMainTable, row);
      editor.setFocusTraversalPolicyProvider(true);
      editor.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
      SwingUtilities.invokeLater(() -> {
        widenFor(editor);
        tabThroughFields(editor);
        Component focused = editor.getPreferredFocusedComponent();
        if (focused == null) focused = editor.getFocusTraversalPolicy().getDefaultComponent(editor);
        if (focused != null) focused.requestFocusInWindow();
        updateRowHeights();
      });
      return editor;
    }

    /**
     * Tab and Shift+Tab go from field to field of the row (then on past the table), in place of the
     * table's own cell keys and of the tab a text pane would take.
     */
    private void tabThroughFields(Container container) {
      KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      for (int keys : new int[]{KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS}) {
        container.setFocusTraversalKeys(keys, manager.getDefaultFocusTraversalKeys(keys));
      }
      for (Component child : container.getComponents()) {
        if (child instanceof Container) tabThroughFields((Container)child);
      }
    }

    /** A row whose fields need more width than the table has widens the window, as far as the screen allows. */
    private void widenFor(JComponent editor) {
      int missing = editor.getLayout().preferredLayoutSize(editor).width - myMainTable.getCellRect(myRow, 0, false).width;
      Window window = SwingUtilities.getWindowAncestor(myMainTable);
      if (missing <= 0 || window == null) return;
      int screenWidth = window.getGraphicsConfiguration().getBounds().width;
      window.setSize(Math.min(window.getWidth() + missing, screenWidth), window.getHeight());
    }

    /** A mouse click opens no editor here: the table's listener opens it on a double click, so no field takes the click. */
    @Override
    public boolean isCellEditable(EventObject e) {
      return !(e instanceof MouseEvent);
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


// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import java.awt.Rectangle;

public class TableUtil {
  private TableUtil() {
  }

  public static void scrollSelectionToVisible(JTable table) {
    int row = table.getSelectionModel().getLeadSelectionIndex();
    if (row < 0 || row >= table.getRowCount()) row = table.getSelectedRow();
    if (row < 0) return;
    int column = Math.max(0, table.getColumnModel().getSelectionModel().getLeadSelectionIndex());
    Rectangle rect = table.getCellRect(row, Math.min(column, Math.max(0, table.getColumnCount() - 1)), true);
    table.scrollRectToVisible(rect);
  }

  public static void selectRows(JTable table, int[] viewRows) {
    ListSelectionModel model = table.getSelectionModel();
    model.clearSelection();
    int rowCount = table.getRowCount();
    for (int row : viewRows) {
      if (row >= 0 && row < rowCount) model.addSelectionInterval(row, row);
    }
    if (viewRows.length > 0 && viewRows[0] >= 0 && viewRows[0] < rowCount) model.setLeadSelectionIndex(viewRows[0]);
  }

  /** Starts editing the cell and gives its editor the focus; returns whether editing began. */
  public static boolean editCellAt(JTable table, int row, int column) {
    if (row < 0 || row >= table.getRowCount() || column < 0 || column >= table.getColumnCount()) return false;
    if (table.getSelectionModel().getSelectionMode() != ListSelectionModel.MULTIPLE_INTERVAL_SELECTION || !table.isRowSelected(row)) {
      table.getSelectionModel().setSelectionInterval(row, row);
    }
    table.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
    boolean editing = table.editCellAt(row, column);
    if (editing && table.getEditorComponent() != null) table.getEditorComponent().requestFocusInWindow();
    return editing;
  }

  /** Ends editing, keeping the edited value; drops the edit when the editor will not stop. */
  public static void stopEditing(JTable table) {
    if (!table.isEditing()) return;
    TableCellEditor editor = table.getCellEditor();
    if (editor != null && !editor.stopCellEditing()) editor.cancelCellEditing();
  }

  /** Makes the column as narrow as a check box. */
  public static void setupCheckboxColumn(JTable table, int columnIndex) {
    TableColumn column = table.getColumnModel().getColumn(columnIndex);
    int width = new JCheckBox().getPreferredSize().width + 4;
    column.setPreferredWidth(width);
    column.setMaxWidth(width);
    column.setMinWidth(width);
  }
}

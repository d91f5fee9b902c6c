// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.JTable;

/** Speed search over the cells of a table, row by row; a cell's text is its value's. */
public class TableSpeedSearch extends SpeedSearchBase<JTable> {
  public TableSpeedSearch(JTable table) {
    super(table);
  }

  @Override
  protected Object[] getAllElements() {
    int rows = myComponent.getRowCount();
    int columns = myComponent.getColumnCount();
    Object[] cells = new Object[rows * columns];
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < columns; c++) cells[r * columns + c] = new int[]{r, c};
    }
    return cells;
  }

  @Override
  protected int getSelectedIndex() {
    int row = myComponent.getSelectedRow();
    int column = Math.max(0, myComponent.getSelectedColumn());
    return row < 0 ? 0 : row * myComponent.getColumnCount() + column;
  }

  @Override
  protected String getElementText(Object element) {
    int[] cell = (int[])element;
    Object value = myComponent.getValueAt(cell[0], cell[1]);
    return value == null ? null : value.toString();
  }

  @Override
  protected void selectElement(Object element, String selectedText) {
    int[] cell = (int[])element;
    myComponent.changeSelection(cell[0], cell[1], false, false);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A table model over a list of items, one row per item, with a {@link ColumnInfo} per column. */
public class ListTableModel<Item> extends AbstractTableModel implements EditableModel {
  private ColumnInfo[] myColumnInfos;
  private List<Item> myItems;
  private int mySortByColumn;
  private boolean myIsSortable;
  private SortOrder mySortOrder = SortOrder.ASCENDING;

  public ListTableModel(ColumnInfo... columnInfos) {
    this(columnInfos, new ArrayList<>(), 0);
  }

  public ListTableModel(ColumnInfo[] columnInfos, List<Item> items) {
    this(columnInfos, items, 0);
  }

  public ListTableModel(ColumnInfo[] columnInfos, List<Item> items, int selectedColumn) {
    myColumnInfos = columnInfos;
    myItems = items;
    mySortByColumn = selectedColumn;
  }

  public boolean isSortable() {
    return myIsSortable;
  }

  public void setSortable(boolean sortable) {
    myIsSortable = sortable;
  }

  public int getSortedColumnIndex() {
    return mySortByColumn;
  }

  public SortOrder getSortOrder() {
    return mySortOrder;
  }

  @Override
  public int getRowCount() {
    return myItems.size();
  }

  @Override
  public int getColumnCount() {
    return myColumnInfos.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumnInfos[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return myColumnInfos[columnIndex].getColumnClass();
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return myColumnInfos[columnIndex].isCellEditable(myItems.get(rowIndex));
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return myColumnInfos[columnIndex].valueOf(myItems.get(rowIndex));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    if (rowIndex < myItems.size()) {
      myColumnInfos[columnIndex].setValue(myItems.get(rowIndex), aValue);
      fireTableCellUpdated(rowIndex, columnIndex);
    }
  }

  public ColumnInfo[] getColumnInfos() {
    return myColumnInfos;
  }

  /** Returns whether the columns changed; fires a structure change when they did. */
  public boolean setColumnInfos(ColumnInfo[] columnInfos) {
    if (myColumnInfos != null && java.util.Arrays.equals(columnInfos, myColumnInfos)) return false;
    myColumnInfos = columnInfos;
    fireTableStructureChanged();
    return true;
  }

  public List<Item> getItems() {
    return Collections.unmodifiableList(myItems);
  }

  public void setItems(List<Item> items) {
    myItems = items;
    fireTableDataChanged();
  }

  public Item getItem(int row) {
    return myItems.get(row);
  }

  public Item getRowValue(int row) {
    return myItems.get(row);
  }

  public int indexOf(Item item) {
    return myItems.indexOf(item);
  }

  public void addRow(Item item) {
    myItems.add(item);
    fireTableRowsInserted(myItems.size() - 1, myItems.size() - 1);
  }

  /** Adds a new row; a model that can create an item overrides this. */
  public void addRow() {
  }

  public void addRows(Collection<? extends Item> items) {
    if (items.isEmpty()) return;
    int first = myItems.size();
    myItems.addAll(items);
    fireTableRowsInserted(first, myItems.size() - 1);
  }

  public void insertRow(int index, Item item) {
    myItems.add(index, item);
    fireTableRowsInserted(index, index);
  }

  public void removeRow(int index) {
    myItems.remove(index);
    fireTableRowsDeleted(index, index);
  }

  public void exchangeRows(int oldIndex, int newIndex) {
    Collections.swap(myItems, oldIndex, newIndex);
    fireTableRowsUpdated(Math.min(oldIndex, newIndex), Math.max(oldIndex, newIndex));
  }

  public boolean canExchangeRows(int oldIndex, int newIndex) {
    return true;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.util.Comparator;

/** One column of a {@link ListTableModel}: its title and how a row item gives (and takes) the cell value. */
public abstract class ColumnInfo<Item, Aspect> {
  public static final ColumnInfo[] EMPTY_ARRAY = new ColumnInfo[0];

  private String myName;

  public ColumnInfo(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public abstract Aspect valueOf(Item item);

  public void setValue(Item item, Aspect value) {
  }

  public boolean isCellEditable(Item item) {
    return false;
  }

  public Class getColumnClass() {
    return String.class;
  }

  public TableCellRenderer getRenderer(Item item) {
    return null;
  }

  public TableCellEditor getEditor(Item item) {
    return null;
  }

  public Comparator<Item> getComparator() {
    return null;
  }

  public boolean isSortable() {
    return getComparator() != null;
  }

  /** The column width in pixels; -1 lets the table decide. */
  public int getWidth(JTable table) {
    return -1;
  }

  public String getPreferredStringValue() {
    return null;
  }

  public String getMaxStringValue() {
    return null;
  }

  public int getAdditionalWidth() {
    return 0;
  }

  public String getTooltipText() {
    return null;
  }

  public Icon getIcon() {
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import javax.swing.*;
import javax.swing.table.*;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A table over a {@link ListTableModel}: cells are rendered and edited by their column's
 * {@link ColumnInfo}, rows sort with the columns' comparators, and selection is given as items.
 */
public class TableView<Item> extends JBTable {
  public TableView() {
    this(new ListTableModel<>(ColumnInfo.EMPTY_ARRAY));
  }

  public TableView(ListTableModel<Item> model) {
    super(model);
    setModelAndUpdateColumns(model);
  }

  @Override
  public void setModel(TableModel dataModel) {
    // Any other model throws here, while the platform only asserts the model type.
    if (!(dataModel instanceof ListTableModel)) throw new IllegalArgumentException("ListTableModel expected: " + dataModel);
    super.setModel(dataModel);
  }

  public void setModelAndUpdateColumns(ListTableModel<Item> model) {
    if (getModel() != model) setModel(model);
    createDefaultColumnsFromModel();
    setRowSorter(createRowSorter(model));
    updateColumnSizes();
  }

  @Override
  public void tableChanged(javax.swing.event.TableModelEvent e) {
    super.tableChanged(e);
    if (e != null && e.getFirstRow() == javax.swing.event.TableModelEvent.HEADER_ROW && getModel() instanceof ListTableModel) {
      setRowSorter(createRowSorter(getModel()));
      updateColumnSizes();
    }
  }

  @SuppressWarnings("unchecked")
  public ListTableModel<Item> getListTableModel() {
    return (ListTableModel<Item>)getModel();
  }

  public ListTableModel<Item> getTableViewModel() {
    return getListTableModel();
  }

  protected TableRowSorter<TableModel> createRowSorter(TableModel model) {
    return new DefaultColumnInfoBasedRowSorter(model);
  }

  /** Gives each column the width its column info asks for, or the width of its preferred string. */
  public void updateColumnSizes() {
    ColumnInfo[] infos = getListTableModel().getColumnInfos();
    TableColumnModel columnModel = getColumnModel();
    JTableHeader header = getTableHeader();
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      TableColumn column = columnModel.getColumn(i);
      int modelIndex = column.getModelIndex();
      if (modelIndex < 0 || modelIndex >= infos.length) continue;
      ColumnInfo info = infos[modelIndex];
      int width = info.getWidth(this);
      if (width > 0) {
        column.setMinWidth(width);
        column.setMaxWidth(width);
        column.setPreferredWidth(width);
        continue;
      }
      String preferred = info.getPreferredStringValue();
      if (preferred != null) {
        FontMetrics metrics = getFontMetrics(getFont());
        int w = metrics.stringWidth(preferred) + info.getAdditionalWidth();
        if (header != null && info.getName() != null) {
          w = Math.max(w, header.getFontMetrics(header.getFont()).stringWidth(info.getName()) + 10);
          // The header's own renderer may add an icon or a sort mark beside the name.
          TableCellRenderer renderer = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : header.getDefaultRenderer();
          w = Math.max(w, renderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, i).getPreferredSize().width);
        }
        column.setPreferredWidth(w);
      }
      String max = info.getMaxStringValue();
      if (max != null) {
        column.setMaxWidth(getFontMetrics(getFont()).stringWidth(max) + info.getAdditionalWidth());
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public TableCellRenderer getCellRenderer(int row, int column) {
    ColumnInfo info = columnInfo(column);
    if (info != null && row >= 0 && row < getRowCount()) {
      TableCellRenderer renderer = info.getRenderer(getRow(row));
      if (renderer != null) return renderer;
    }
    return super.getCellRenderer(row, column);
  }

  @Override
  @SuppressWarnings("unchecked")
  public TableCellEditor getCellEditor(int row, int column) {
    ColumnInfo info = columnInfo(column);
    if (info != null && row >= 0 && row < getRowCount()) {
      TableCellEditor editor = info.getEditor(getRow(row));
      if (editor != null) return editor;
    }
    return super.getCellEditor(row, column);
  }

  private ColumnInfo columnInfo(int viewColumn) {
    int modelColumn = convertColumnIndexToModel(viewColumn);
    ColumnInfo[] infos = getListTableModel().getColumnInfos();
    return modelColumn >= 0 && modelColumn < infos.length ? infos[modelColumn] : null;
  }

  /** The item at the given view row. */
  public Item getRow(int row) {
    return getListTableModel().getItems().get(convertRowIndexToModel(row));
  }

  public Item getSelectedObject() {
    int row = getSelectedRow();
    return row < 0 || row >= getRowCount() ? null : getRow(row);
  }

  public List<Item> getSelectedObjects() {
    List<Item> result = new ArrayList<>();
    for (int row : getSelectedRows()) {
      if (row >= 0 && row < getRowCount()) result.add(getRow(row));
    }
    return result;
  }

  /** Selects the rows of the given items and scrolls the first into view. */
  public void setSelection(Collection<Item> selection) {
    clearSelection();
    List<Item> items = getListTableModel().getItems();
    int first = -1;
    for (Item item : selection) {
      int modelRow = items.indexOf(item);
      if (modelRow < 0) continue;
      int row = convertRowIndexToView(modelRow);
      if (row < 0) continue;
      addRowSelectionInterval(row, row);
      if (first < 0) first = row;
    }
    if (first >= 0) scrollRectToVisible(getCellRect(first, 0, true));
  }

  /** Sorts the rows with the comparators of the model's column infos; a column without one does not sort. */
  public static class DefaultColumnInfoBasedRowSorter extends TableRowSorter<TableModel> {
    public DefaultColumnInfoBasedRowSorter(TableModel model) {
      super(model);
      setModelWrapper(new ModelWrapper<TableModel, Integer>() {
        @Override
        public TableModel getModel() { return model; }
        @Override
        public int getColumnCount() { return model.getColumnCount(); }
        @Override
        public int getRowCount() { return model.getRowCount(); }
        @Override
        public Object getValueAt(int row, int column) {
          // the row item itself is sorted: the column info's comparator takes items
          return model instanceof ListTableModel ? ((ListTableModel<?>)model).getItems().get(row) : model.getValueAt(row, column);
        }
        @Override
        public Integer getIdentifier(int row) { return row; }
      });
      if (model instanceof ListTableModel) {
        ColumnInfo[] infos = ((ListTableModel<?>)model).getColumnInfos();
        for (int i = 0; i < infos.length; i++) {
          Comparator comparator = infos[i].getComparator();
          setSortable(i, comparator != null && infos[i].isSortable());
          if (comparator != null) setComparator(i, comparator);
        }
      }
    }

    @Override
    protected boolean useToString(int column) {
      return false;
    }
  }
}

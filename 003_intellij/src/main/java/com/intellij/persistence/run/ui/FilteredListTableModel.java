/*
 * Table model that lets columns be hidden and shown again while it keeps the full column list in
 * its original order. The parent's column infos hold the visible subset, and the index-mapping
 * methods translate between the two lists by identity lookup, giving -1 for a column missing from
 * the target list.
 */
package com.intellij.persistence.run.ui;

import com.intellij.util.ArrayUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.List;

public class FilteredListTableModel<Item> extends ListTableModel<Item> {
  private ColumnInfo[] myOriginalColumnInfos;

  public FilteredListTableModel(ColumnInfo ... columnInfos) {
    super(columnInfos);
    myOriginalColumnInfos = columnInfos;
  }

  public FilteredListTableModel(ColumnInfo[] columnInfos, List<Item> items, int selectedColumn) {
    super(columnInfos, items, selectedColumn);
    myOriginalColumnInfos = columnInfos;
  }

  public int getVisibleIndex(int index) {
    return ArrayUtil.indexOf(getColumnInfos(), myOriginalColumnInfos[index]);
  }

  public int getOriginalIndex(int index) {
    return ArrayUtil.indexOf(myOriginalColumnInfos, getColumnInfos()[index]);
  }

  /**
   * Replaces both lists at once, so every given column becomes visible.
   */
  public boolean setColumnInfos(ColumnInfo[] columnInfos) {
    myOriginalColumnInfos = columnInfos;
    return super.setColumnInfos(columnInfos);
  }

  public ColumnInfo[] getOriginalColumnInfos() {
    return myOriginalColumnInfos;
  }

  public boolean isColumnEnabled(ColumnInfo columnInfo) {
    return ArrayUtil.indexOf(getColumnInfos(), columnInfo) > -1;
  }

  /**
   * Returns the column's enabled state from before the call. Enabling walks the original order, so
   * the visible columns keep that order: with originals A,B,C and visible A,C, enabling B copies
   * A, inserts B, then copies C.
   */
  public boolean setColumnEnabled(ColumnInfo columnInfo, boolean enabled) {
    if (isColumnEnabled(columnInfo) == enabled) return enabled;
    if (enabled) {
      ColumnInfo[] curInfos = getColumnInfos();
      ColumnInfo[] newInfos = new ColumnInfo[curInfos.length + 1];
      for (int j = 0, i = 0, k = 0; k < newInfos.length && j < myOriginalColumnInfos.length; ++j) {
        if (columnInfo == myOriginalColumnInfos[j] || i == curInfos.length) {
          newInfos[k++] = columnInfo;
        } else if (curInfos[i] == myOriginalColumnInfos[j]) {
          newInfos[k++] = curInfos[i++];
        }
      }
      super.setColumnInfos(newInfos);
    }
    else {
      super.setColumnInfos(ArrayUtil.remove(getColumnInfos(), columnInfo));
    }
    return !enabled;
  }
}

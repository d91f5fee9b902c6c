// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

/** Where a component sits in a {@link GridLayoutManager} grid and how it grows. */
public final class GridConstraints implements Cloneable {
  public static final int FILL_NONE = 0;
  public static final int FILL_HORIZONTAL = 1;
  public static final int FILL_VERTICAL = 2;
  public static final int FILL_BOTH = 3;

  public static final int ANCHOR_CENTER = 0;
  public static final int ANCHOR_NORTH = 1;
  public static final int ANCHOR_SOUTH = 2;
  public static final int ANCHOR_EAST = 4;
  public static final int ANCHOR_WEST = 8;
  public static final int ANCHOR_NORTHEAST = ANCHOR_NORTH | ANCHOR_EAST;
  public static final int ANCHOR_SOUTHEAST = ANCHOR_SOUTH | ANCHOR_EAST;
  public static final int ANCHOR_SOUTHWEST = ANCHOR_SOUTH | ANCHOR_WEST;
  public static final int ANCHOR_NORTHWEST = ANCHOR_NORTH | ANCHOR_WEST;

  public static final int SIZEPOLICY_FIXED = 0;
  public static final int SIZEPOLICY_CAN_SHRINK = 1;
  public static final int SIZEPOLICY_CAN_GROW = 2;
  public static final int SIZEPOLICY_WANT_GROW = 4;

  private int myRow;
  private int myColumn;
  private int myRowSpan = 1;
  private int myColSpan = 1;
  private int myAnchor = ANCHOR_CENTER;
  private int myFill = FILL_NONE;
  private int myHSizePolicy = SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK;
  private int myVSizePolicy = SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK;
  public final Dimension myMinimumSize = new Dimension(-1, -1);
  public final Dimension myPreferredSize = new Dimension(-1, -1);
  public final Dimension myMaximumSize = new Dimension(-1, -1);
  private int myIndent;
  private boolean myUseParentLayout;

  public GridConstraints() {
  }

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
    this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize, maximumSize, 0, false);
  }

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent) {
    this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize, maximumSize, indent, false);
  }

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent, boolean useParentLayout) {
    myRow = row;
    myColumn = column;
    myRowSpan = rowSpan;
    myColSpan = colSpan;
    myAnchor = anchor;
    myFill = fill;
    myHSizePolicy = hSizePolicy;
    myVSizePolicy = vSizePolicy;
    if (minimumSize != null) myMinimumSize.setSize(minimumSize);
    if (preferredSize != null) myPreferredSize.setSize(preferredSize);
    if (maximumSize != null) myMaximumSize.setSize(maximumSize);
    myIndent = indent;
    myUseParentLayout = useParentLayout;
  }

  public int getRow() { return myRow; }
  public void setRow(int row) { myRow = row; }
  public int getColumn() { return myColumn; }
  public void setColumn(int column) { myColumn = column; }
  public int getRowSpan() { return myRowSpan; }
  public void setRowSpan(int rowSpan) { myRowSpan = rowSpan; }
  public int getColSpan() { return myColSpan; }
  public void setColSpan(int colSpan) { myColSpan = colSpan; }
  public int getAnchor() { return myAnchor; }
  public void setAnchor(int anchor) { myAnchor = anchor; }
  public int getFill() { return myFill; }
  public void setFill(int fill) { myFill = fill; }
  public int getHSizePolicy() { return myHSizePolicy; }
  public void setHSizePolicy(int policy) { myHSizePolicy = policy; }
  public int getVSizePolicy() { return myVSizePolicy; }
  public void setVSizePolicy(int policy) { myVSizePolicy = policy; }
  public int getIndent() { return myIndent; }
  public void setIndent(int indent) { myIndent = indent; }
  public boolean isUseParentLayout() { return myUseParentLayout; }

  @Override
  public GridConstraints clone() {
    GridConstraints copy = new GridConstraints(myRow, myColumn, myRowSpan, myColSpan, myAnchor, myFill, myHSizePolicy, myVSizePolicy,
                                               myMinimumSize, myPreferredSize, myMaximumSize, myIndent, myUseParentLayout);
    return copy;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.uiDesigner.core;

import java.awt.*;
import java.util.HashMap;
import java.util.Map;

/**
 * The GUI-forms grid layout: a fixed number of rows and columns; each component takes the cells its
 * {@link GridConstraints} name. Columns (rows) take the largest preferred width (height) of their
 * components; the room left over goes to the columns (rows) holding a component that wants to grow,
 * else to those that can grow. When room is short, shrinkable cells give way down to their minimum.
 */
public class GridLayoutManager implements LayoutManager2 {
  private static final int DEFAULT_HGAP = 10;
  private static final int DEFAULT_VGAP = 5;
  private static final int INDENT = 10;

  private final int myRowCount;
  private final int myColumnCount;
  private final Insets myMargin;
  private final int myHGap;
  private final int myVGap;
  private final boolean mySameSizeHorizontally;
  private final boolean mySameSizeVertically;
  private final Map<Component, GridConstraints> myConstraints = new HashMap<>();

  public GridLayoutManager(int rowCount, int columnCount) {
    this(rowCount, columnCount, new Insets(0, 0, 0, 0), -1, -1, false, false);
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
    this(rowCount, columnCount, margin, hGap, vGap, false, false);
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap,
                           boolean sameSizeHorizontally, boolean sameSizeVertically) {
    if (rowCount < 1 || columnCount < 1) throw new IllegalArgumentException("grid must have at least one row and column");
    myRowCount = rowCount;
    myColumnCount = columnCount;
    myMargin = margin == null ? new Insets(0, 0, 0, 0) : (Insets)margin.clone();
    myHGap = hGap < 0 ? DEFAULT_HGAP : hGap;
    myVGap = vGap < 0 ? DEFAULT_VGAP : vGap;
    mySameSizeHorizontally = sameSizeHorizontally;
    mySameSizeVertically = sameSizeVertically;
  }

  public int getRowCount() { return myRowCount; }
  public int getColumnCount() { return myColumnCount; }
  public Insets getMargin() { return (Insets)myMargin.clone(); }
  public int getHGap() { return myHGap; }
  public int getVGap() { return myVGap; }

  public GridConstraints getConstraints(Component component) {
    GridConstraints constraints = myConstraints.get(component);
    return constraints == null ? null : constraints.clone();
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    if (!(constraints instanceof GridConstraints)) throw new IllegalArgumentException("GridConstraints expected: " + constraints);
    GridConstraints c = (GridConstraints)constraints;
    if (c.getRow() < 0 || c.getColumn() < 0 || c.getRow() + c.getRowSpan() > myRowCount || c.getColumn() + c.getColSpan() > myColumnCount) {
      throw new IllegalArgumentException("cell out of grid " + myRowCount + "x" + myColumnCount + ": row " + c.getRow() + ", column " + c.getColumn());
    }
    myConstraints.put(comp, c.clone());
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
    throw new IllegalArgumentException("GridConstraints expected");
  }

  @Override
  public void removeLayoutComponent(Component comp) {
    myConstraints.remove(comp);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public float getLayoutAlignmentX(Container target) { return 0.5f; }

  @Override
  public float getLayoutAlignmentY(Container target) { return 0.5f; }

  @Override
  public void invalidateLayout(Container target) { }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return layoutSize(parent, true);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return layoutSize(parent, false);
  }

  private Dimension layoutSize(Container parent, boolean preferred) {
    synchronized (parent.getTreeLock()) {
      Axis h = axis(parent, true);
      Axis v = axis(parent, false);
      int[] widths = preferred ? h.pref : h.min;
      int[] heights = preferred ? v.pref : v.min;
      Insets insets = parent.getInsets();
      return new Dimension(sum(widths) + h.gaps() + myMargin.left + myMargin.right + insets.left + insets.right,
                           sum(heights) + v.gaps() + myMargin.top + myMargin.bottom + insets.top + insets.bottom);
    }
  }

  @Override
  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      Insets insets = parent.getInsets();
      int x0 = insets.left + myMargin.left;
      int y0 = insets.top + myMargin.top;
      int width = parent.getWidth() - x0 - insets.right - myMargin.right;
      int height = parent.getHeight() - y0 - insets.bottom - myMargin.bottom;
      Axis h = axis(parent, true);
      Axis v = axis(parent, false);
      int[] widths = h.distribute(width - h.gaps());
      int[] heights = v.distribute(height - v.gaps());
      int[] xs = h.starts(x0, widths);
      int[] ys = v.starts(y0, heights);

      for (Component component : parent.getComponents()) {
        GridConstraints c = myConstraints.get(component);
        if (c == null || !component.isVisible()) continue;
        int cellX = xs[c.getColumn()];
        int cellY = ys[c.getRow()];
        int cellW = xs[c.getColumn() + c.getColSpan() - 1] + widths[c.getColumn() + c.getColSpan() - 1] - cellX;
        int cellH = ys[c.getRow() + c.getRowSpan() - 1] + heights[c.getRow() + c.getRowSpan() - 1] - cellY;
        int indent = c.getIndent() * INDENT;
        cellX += indent;
        cellW = Math.max(0, cellW - indent);

        Dimension pref = preferredSize(component, c);
        Dimension max = c.myMaximumSize;
        int w = (c.getFill() & GridConstraints.FILL_HORIZONTAL) != 0 ? cellW : Math.min(cellW, pref.width);
        int hh = (c.getFill() & GridConstraints.FILL_VERTICAL) != 0 ? cellH : Math.min(cellH, pref.height);
        if (max.width >= 0) w = Math.min(w, max.width);
        if (max.height >= 0) hh = Math.min(hh, max.height);

        int anchor = c.getAnchor();
        int x = (anchor & GridConstraints.ANCHOR_WEST) != 0 ? cellX
              : (anchor & GridConstraints.ANCHOR_EAST) != 0 ? cellX + cellW - w
              : cellX + (cellW - w) / 2;
        int y = (anchor & GridConstraints.ANCHOR_NORTH) != 0 ? cellY
              : (anchor & GridConstraints.ANCHOR_SOUTH) != 0 ? cellY + cellH - hh
              : cellY + (cellH - hh) / 2;
        component.setBounds(x, y, w, hh);
      }
    }
  }

  private static Dimension preferredSize(Component component, GridConstraints c) {
    Dimension size = component.getPreferredSize();
    Dimension result = new Dimension(size);
    if (c.myPreferredSize.width >= 0) result.width = c.myPreferredSize.width;
    if (c.myPreferredSize.height >= 0) result.height = c.myPreferredSize.height;
    if (c.myMinimumSize.width >= 0) result.width = Math.max(result.width, c.myMinimumSize.width);
    if (c.myMinimumSize.height >= 0) result.height = Math.max(result.height, c.myMinimumSize.height);
    return result;
  }

  private static Dimension minimumSize(Component component, GridConstraints c) {
    Dimension result = new Dimension(component.getMinimumSize());
    if (c.myMinimumSize.width >= 0) result.width = c.myMinimumSize.width;
    if (c.myMinimumSize.height >= 0) result.height = c.myMinimumSize.height;
    int policyH = c.getHSizePolicy();
    int policyV = c.getVSizePolicy();
    Dimension pref = preferredSize(component, c);
    // a cell that cannot shrink keeps its preferred size as its minimum
    if ((policyH & GridConstraints.SIZEPOLICY_CAN_SHRINK) == 0) result.width = Math.max(result.width, pref.width);
    if ((policyV & GridConstraints.SIZEPOLICY_CAN_SHRINK) == 0) result.height = Math.max(result.height, pref.height);
    result.width = Math.min(result.width, pref.width);
    result.height = Math.min(result.height, pref.height);
    return result;
  }

  /** Sizes of the columns (horizontal) or the rows (vertical). */
  private Axis axis(Container parent, boolean horizontal) {
    int count = horizontal ? myColumnCount : myRowCount;
    Axis axis = new Axis(count, horizontal ? myHGap : myVGap);
    // single cells first, then spanning components widen the cells they cover
    for (int pass = 0; pass < 2; pass++) {
      for (Component component : parent.getComponents()) {
        GridConstraints c = myConstraints.get(component);
        if (c == null || !component.isVisible()) continue;
        int start = horizontal ? c.getColumn() : c.getRow();
        int span = horizontal ? c.getColSpan() : c.getRowSpan();
        if ((span == 1) != (pass == 0)) continue;
        int policy = horizontal ? c.getHSizePolicy() : c.getVSizePolicy();
        int indent = horizontal ? c.getIndent() * INDENT : 0;
        Dimension pref = preferredSize(component, c);
        Dimension min = minimumSize(component, c);
        int p = (horizontal ? pref.width : pref.height) + indent;
        int m = (horizontal ? min.width : min.height) + indent;
        axis.occupied[start] = true;
        for (int i = start; i < start + span; i++) {
          axis.occupied[i] = true;
          if ((policy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0) axis.wantGrow[i] = true;
          if ((policy & (GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW)) != 0) axis.canGrow[i] = true;
        }
        if (span == 1) {
          axis.pref[start] = Math.max(axis.pref[start], p);
          axis.min[start] = Math.max(axis.min[start], m);
        }
        else {
          widen(axis.pref, axis, start, span, p);
          widen(axis.min, axis, start, span, m);
        }
      }
    }
    if (horizontal ? mySameSizeHorizontally : mySameSizeVertically) {
      int maxPref = 0, maxMin = 0;
      for (int i = 0; i < count; i++) { maxPref = Math.max(maxPref, axis.pref[i]); maxMin = Math.max(maxMin, axis.min[i]); }
      for (int i = 0; i < count; i++) { axis.pref[i] = maxPref; axis.min[i] = maxMin; }
    }
    return axis;
  }

  private static void widen(int[] sizes, Axis axis, int start, int span, int needed) {
    int have = axis.gap * (span - 1);
    for (int i = start; i < start + span; i++) have += sizes[i];
    if (have >= needed) return;
    int deficit = needed - have;
    int growing = 0;
    for (int i = start; i < start + span; i++) if (axis.canGrow[i]) growing++;
    for (int i = start, given = 0; i < start + span; i++) {
      if (growing > 0 && !axis.canGrow[i]) continue;
      int n = growing > 0 ? growing : span;
      int part = deficit / n + (given < deficit % n ? 1 : 0);
      given++;
      sizes[i] += part;
    }
  }

  private static int sum(int[] values) {
    int s = 0;
    for (int v : values) s += v;
    return s;
  }

  private static final class Axis {
    final int[] pref;
    final int[] min;
    final boolean[] wantGrow;
    final boolean[] canGrow;
    final boolean[] occupied;
    final int gap;

    Axis(int count, int gap) {
      pref = new int[count];
      min = new int[count];
      wantGrow = new boolean[count];
      canGrow = new boolean[count];
      occupied = new boolean[count];
      this.gap = gap;
    }

    /** Gaps stand between occupied cells only. */
    int gaps() {
      int occupiedCount = 0;
      for (boolean o : occupied) if (o) occupiedCount++;
      return Math.max(0, occupiedCount - 1) * gap;
    }

    int[] starts(int origin, int[] sizes) {
      int[] starts = new int[sizes.length];
      int x = origin;
      boolean seen = false;
      for (int i = 0; i < sizes.length; i++) {
        if (occupied[i] && seen) x += gap;
        starts[i] = x;
        x += sizes[i];
        if (occupied[i]) seen = true;
      }
      return starts;
    }

    int[] distribute(int available) {
      int[] sizes = pref.clone();
      int total = sum(sizes);
      if (available > total) {
        boolean[] growers = wantGrow;
        int n = count(growers);
        if (n == 0) { growers = canGrow; n = count(growers); }
        if (n == 0) return sizes;
        int extra = available - total;
        for (int i = 0, given = 0; i < sizes.length; i++) {
          if (!growers[i]) continue;
          sizes[i] += extra / n + (given < extra % n ? 1 : 0);
          given++;
        }
      }
      else if (available < total) {
        int shrinkable = 0;
        for (int i = 0; i < sizes.length; i++) shrinkable += pref[i] - min[i];
        int deficit = Math.min(total - available, shrinkable);
        if (shrinkable > 0) {
          int taken = 0;
          for (int i = 0; i < sizes.length; i++) {
            int part = (int)((long)deficit * (pref[i] - min[i]) / shrinkable);
            sizes[i] -= part;
            taken += part;
          }
          for (int i = sizes.length - 1; i >= 0 && taken < deficit; i--) {
            if (sizes[i] > min[i]) { sizes[i]--; taken++; i++; }
          }
        }
      }
      return sizes;
    }

    private static int count(boolean[] flags) {
      int n = 0;
      for (boolean f : flags) if (f) n++;
      return n;
    }
  }
}

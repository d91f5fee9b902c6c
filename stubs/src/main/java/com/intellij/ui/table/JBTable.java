// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.table;

import com.intellij.util.ui.StatusText;
import com.intellij.util.ui.UIUtil;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import java.awt.*;

/** A JTable that paints a status text when it has no rows, and can stripe its rows. */
public class JBTable extends JTable {
  private final StatusText myEmptyText = new StatusText(this);
  private boolean myStriped;
  private boolean myAntialiasing;
  private boolean myExpandableItemsEnabled = true;

  public JBTable() {
    this(new javax.swing.table.DefaultTableModel());
  }

  public JBTable(TableModel model) {
    super(model);
  }

  public JBTable(TableModel model, TableColumnModel columnModel) {
    super(model, columnModel);
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }

  public void setStriped(boolean striped) {
    myStriped = striped;
    repaint();
  }

  public boolean isStriped() {
    return myStriped;
  }

  public void setEnableAntialiasing(boolean flag) {
    myAntialiasing = flag;
  }

  public void setExpandableItemsEnabled(boolean enabled) {
    myExpandableItemsEnabled = enabled;
  }

  public boolean isExpandableItemsEnabled() {
    return myExpandableItemsEnabled;
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
    Component component = super.prepareRenderer(renderer, row, column);
    if (myStriped && !isRowSelected(row) && component != null) {
      Color bg = getBackground();
      component.setBackground(row % 2 == 1 && bg != null ? new Color(Math.max(0, bg.getRed() - 10), Math.max(0, bg.getGreen() - 10), Math.max(0, bg.getBlue() - 6)) : bg);
    }
    return component;
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (myAntialiasing && g instanceof Graphics2D) {
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    super.paintComponent(g);
    if (getRowCount() == 0) myEmptyText.paint(this, g);
  }

  @Override
  protected JTableHeader createDefaultTableHeader() {
    return new JBTableHeader(this);
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    // an empty table fills the viewport so that its status text and background show
    return getRowCount() == 0 || super.getScrollableTracksViewportHeight();
  }

  /** The table header, with the tool tips of the table's columns. */
  public static class JBTableHeader extends JTableHeader {
    public JBTableHeader(JTable table) {
      super(table.getColumnModel());
      setTable(table);
      setBackground(UIUtil.getTableBackground());
    }
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.util.ui.UIUtil;

import javax.swing.*;
import javax.swing.tree.TreeCellRenderer;
import java.awt.Component;

/** A tree cell renderer that the subclass fills with coloured fragments. */
public abstract class ColoredTreeCellRenderer extends SimpleColoredComponent implements TreeCellRenderer {
  protected boolean mySelected;
  protected boolean myFocused;
  protected JTree myTree;

  @Override
  public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                                      int row, boolean hasFocus) {
    myTree = tree;
    mySelected = selected;
    myFocused = tree.hasFocus();
    clear();
    setFont(tree.getFont());
    if (selected) {
      setBackground(UIManager.getColor("Tree.selectionBackground") != null ? UIManager.getColor("Tree.selectionBackground") : UIUtil.getTableSelectionBackground());
      setForeground(UIManager.getColor("Tree.selectionForeground") != null ? UIManager.getColor("Tree.selectionForeground") : UIUtil.getTableSelectionForeground());
      setOpaque(true);
    }
    else {
      setBackground(tree.getBackground());
      setForeground(tree.getForeground());
      setOpaque(false);
    }
    customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
    return this;
  }

  public JTree getTree() {
    return myTree;
  }

  public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                             boolean hasFocus);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.ui.treeStructure.Tree;

import javax.swing.tree.TreeModel;

/** A tree that shows a node's full text as a tooltip when the row is cut off. */
public class JBTreeWithHintProvider extends Tree {
  public JBTreeWithHintProvider() {
    super();
  }

  public JBTreeWithHintProvider(TreeModel model) {
    super(model);
  }

  @Override
  public String getToolTipText(java.awt.event.MouseEvent event) {
    String tip = super.getToolTipText(event);
    if (tip != null) return tip;
    javax.swing.tree.TreePath path = getPathForLocation(event.getX(), event.getY());
    if (path == null) return null;
    java.awt.Rectangle bounds = getPathBounds(path);
    if (bounds != null && bounds.x + bounds.width > getVisibleRect().x + getVisibleRect().width) {
      Object last = path.getLastPathComponent();
      Object object = last instanceof javax.swing.tree.DefaultMutableTreeNode ? ((javax.swing.tree.DefaultMutableTreeNode)last).getUserObject() : last;
      return object == null ? null : object.toString();
    }
    return null;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import javax.swing.JTree;

/** Expands or collapses every row of a tree. */
public class DefaultTreeExpander implements TreeExpander {
  private final JTree myTree;

  public DefaultTreeExpander(JTree tree) {
    myTree = tree;
  }

  @Override
  public void expandAll() {
    for (int i = 0; i < myTree.getRowCount(); i++) myTree.expandRow(i);
  }

  @Override
  public boolean canExpand() {
    return myTree.isShowing();
  }

  @Override
  public void collapseAll() {
    for (int i = myTree.getRowCount() - 1; i >= 0; i--) {
      if (myTree.getPathForRow(i).getPathCount() > (myTree.isRootVisible() ? 1 : 2)) myTree.collapseRow(i);
    }
    for (int i = myTree.getRowCount() - 1; i >= (myTree.isRootVisible() ? 1 : 0); i--) myTree.collapseRow(i);
  }

  @Override
  public boolean canCollapse() {
    return myTree.isShowing();
  }
}

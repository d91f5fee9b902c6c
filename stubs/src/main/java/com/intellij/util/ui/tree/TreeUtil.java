// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.tree;

import javax.swing.*;
import javax.swing.tree.*;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** Helpers over Swing trees of {@link DefaultMutableTreeNode}s. */
public class TreeUtil {
  private TreeUtil() {
  }

  public static TreePath getPathFromRoot(TreeNode node) {
    List<Object> path = new ArrayList<>();
    for (TreeNode n = node; n != null; n = n.getParent()) path.add(0, n);
    return new TreePath(path.toArray());
  }

  /** The first node, depth first from the root, whose user object equals the given object. */
  public static DefaultMutableTreeNode findNodeWithObject(DefaultMutableTreeNode root, Object object) {
    if (root == null) return null;
    Enumeration<TreeNode> nodes = root.depthFirstEnumeration();
    while (nodes.hasMoreElements()) {
      TreeNode node = nodes.nextElement();
      if (node instanceof DefaultMutableTreeNode && java.util.Objects.equals(((DefaultMutableTreeNode)node).getUserObject(), object)) {
        return (DefaultMutableTreeNode)node;
      }
    }
    return null;
  }

  public static void selectInTree(DefaultMutableTreeNode node, boolean requestFocus, JTree tree) {
    if (node == null) return;
    TreePath path = getPathFromRoot(node);
    tree.expandPath(path.getParentPath() == null ? path : path.getParentPath());
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
    if (requestFocus) tree.requestFocus();
  }

  /** The user objects of the selected nodes that are of the given class, in selection order. */
  public static <T> List<T> collectSelectedObjectsOfType(JTree tree, Class<T> cls) {
    List<T> result = new ArrayList<>();
    TreePath[] paths = tree.getSelectionPaths();
    if (paths == null) return result;
    for (TreePath path : paths) {
      Object last = path.getLastPathComponent();
      if (last instanceof DefaultMutableTreeNode) {
        Object userObject = ((DefaultMutableTreeNode)last).getUserObject();
        if (cls.isInstance(userObject)) result.add(cls.cast(userObject));
      }
    }
    return result;
  }

  public static void collectExpandedPaths(JTree tree, List<TreePath> result) {
    TreeModel model = tree.getModel();
    if (model == null || model.getRoot() == null) return;
    Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(model.getRoot()));
    if (expanded == null) return;
    while (expanded.hasMoreElements()) result.add(expanded.nextElement());
  }

  /** Collapses every node deeper than the given level (the root's children being level 1); level 1 keeps the root expanded. */
  public static void collapseAll(JTree tree, int keepLevel) {
    for (int row = tree.getRowCount() - 1; row >= 0; row--) {
      TreePath path = tree.getPathForRow(row);
      if (path != null && path.getPathCount() > keepLevel) tree.collapsePath(path);
    }
    TreeModel model = tree.getModel();
    if (keepLevel > 0 && model != null && model.getRoot() != null) tree.expandPath(new TreePath(model.getRoot()));
  }

  /** Removes the last node of the path from its parent and selects a neighbour. */
  public static void removeLastPathComponent(JTree tree, TreePath path) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
    if (parent == null) return;
    int index = parent.getIndex(node);
    DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
    model.removeNodeFromParent(node);
    TreeNode next = parent.getChildCount() == 0 ? parent : parent.getChildAt(Math.min(index, parent.getChildCount() - 1));
    TreePath selection = getPathFromRoot(next);
    tree.setSelectionPath(selection);
    tree.scrollPathToVisible(selection);
  }

  /** Keys: Home/End go to the first/last row, Left on a leaf or collapsed node goes to its parent. */
  public static void installActions(JTree tree) {
    InputMap inputMap = tree.getInputMap(JComponent.WHEN_FOCUSED);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "treeSelectFirst");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "treeSelectLast");
    tree.getActionMap().put("treeSelectFirst", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (tree.getRowCount() > 0) { tree.setSelectionRow(0); tree.scrollRowToVisible(0); }
      }
    });
    tree.getActionMap().put("treeSelectLast", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int last = tree.getRowCount() - 1;
        if (last >= 0) { tree.setSelectionRow(last); tree.scrollRowToVisible(last); }
      }
    });
  }
}

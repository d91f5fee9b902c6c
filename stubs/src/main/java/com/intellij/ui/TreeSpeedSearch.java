// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.util.containers.Convertor;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/** Speed search over the visible rows of a tree; a row's text is the converter's, else the path's last node. */
public class TreeSpeedSearch extends SpeedSearchBase<JTree> {
  private final Convertor<TreePath, String> myToStringConvertor;

  public TreeSpeedSearch(JTree tree) {
    this(tree, path -> String.valueOf(path.getLastPathComponent()));
  }

  public TreeSpeedSearch(JTree tree, Convertor<TreePath, String> toString) {
    super(tree);
    myToStringConvertor = toString;
  }

  @Override
  protected Object[] getAllElements() {
    TreePath[] paths = new TreePath[myComponent.getRowCount()];
    for (int i = 0; i < paths.length; i++) paths[i] = myComponent.getPathForRow(i);
    return paths;
  }

  @Override
  protected int getSelectedIndex() {
    int[] rows = myComponent.getSelectionRows();
    return rows == null || rows.length == 0 ? 0 : rows[0];
  }

  @Override
  protected String getElementText(Object element) {
    return myToStringConvertor.convert((TreePath)element);
  }

  @Override
  protected void selectElement(Object element, String selectedText) {
    TreePath path = (TreePath)element;
    myComponent.setSelectionPath(path);
    myComponent.scrollPathToVisible(path);
  }
}

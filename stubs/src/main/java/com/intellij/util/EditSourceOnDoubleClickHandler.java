// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.pom.Navigatable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class EditSourceOnDoubleClickHandler {
  /**
   * A double click on a leaf of the tree navigates to what the tree's data context gives for it
   * (a double click on a folder node only expands or collapses it, as the tree does itself).
   */
  public static void install(final JTree tree) {
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e) || e.isConsumed()) return;
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null || !tree.getModel().isLeaf(path.getLastPathComponent())) return;
        DataContext context = DataManager.getInstance().getDataContext(tree);
        Navigatable[] navigatables = CommonDataKeys.NAVIGATABLE_ARRAY.getData(context);
        if (navigatables == null) {
          Navigatable navigatable = CommonDataKeys.NAVIGATABLE.getData(context);
          navigatables = navigatable == null ? null : new Navigatable[]{navigatable};
        }
        if (navigatables == null || navigatables.length == 0) return;
        OpenSourceUtil.navigate(true, navigatables);
        e.consume();
      }
    });
  }
}

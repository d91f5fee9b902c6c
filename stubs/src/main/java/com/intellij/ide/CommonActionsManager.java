// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import host.ActionManagerImpl;

import javax.swing.JComponent;
import javax.swing.JTree;

/** Makes the usual tree actions. */
public class CommonActionsManager {
  private static final CommonActionsManager ourInstance = new CommonActionsManager();

  public static CommonActionsManager getInstance() {
    return ourInstance;
  }

  /**
   * The component argument is ignored in this stub, while the platform's action registers the
   * action's shortcut on that component.
   */
  public AnAction createExpandAllAction(TreeExpander expander, JComponent component) {
    return new DumbAwareAction("Expand All", "Expand all nodes", ActionManagerImpl.loadIcon("AllIcons.Actions.Expandall")) {
      @Override
      public void update(AnActionEvent e) {
        e.getPresentation().setEnabled(expander.canExpand());
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        expander.expandAll();
      }
    };
  }

  public AnAction createCollapseAllAction(TreeExpander expander, JComponent component) {
    return new DumbAwareAction("Collapse All", "Collapse all nodes", ActionManagerImpl.loadIcon("AllIcons.Actions.Collapseall")) {
      @Override
      public void update(AnActionEvent e) {
        e.getPresentation().setEnabled(expander.canCollapse());
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        expander.collapseAll();
      }
    };
  }

  /** The collapse-all action for a tool window's title bar. */
  public AnAction createCollapseAllHeaderAction(JTree tree) {
    return createCollapseAllAction(new DefaultTreeExpander(tree), tree);
  }
}

package com.intellij.persistence.database;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Fills the Database tool window (id DbPsiFacade.DATABASE_TOOLWINDOW_ID, anchored right) with one
 * DatabaseView. The view is the content's disposer, which is how DatabaseView finds itself in the
 * window again.
 */
public class DatabaseToolWindowFactory implements ToolWindowFactory, DumbAware {
  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    final DatabaseView view = new DatabaseView(project);
    final Content content = ContentFactory.SERVICE.getInstance().createContent(view, null, false);
    content.setDisposer(view);
    content.setPreferredFocusableComponent(view.getTreeBuilder().getTree());
    toolWindow.getContentManager().addContent(content);
    if (toolWindow instanceof ToolWindowEx) {
      view.setupToolWindow((ToolWindowEx)toolWindow);
    }
  }
}

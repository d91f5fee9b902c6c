// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.NotNull;

/**
 * Shows a run as a content of its executor's tool window (made at the bottom when missing); it takes
 * the place of an earlier run of the same name unless that one forbids it.
 */
public class RunContentManagerImpl implements RunContentManager {
  private final Project myProject;

  public RunContentManagerImpl(Project project) {
    myProject = project;
  }

  private ToolWindow toolWindow(Executor executor) {
    ToolWindowManager manager = ToolWindowManager.getInstance(myProject);
    ToolWindow window = manager.getToolWindow(executor.getToolWindowId());
    if (window == null) {
      window = manager.registerToolWindow(executor.getToolWindowId(), true, ToolWindowAnchor.BOTTOM, myProject, true);
      window.setIcon(executor.getToolWindowIcon());
    }
    return window;
  }

  @Override
  public void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    ToolWindow window = toolWindow(executor);
    ContentManager contents = window.getContentManager();
    for (Content content : contents.getContents()) {
      RunContentDescriptor old = content.getDisposer() instanceof RunContentDescriptor ? (RunContentDescriptor)content.getDisposer() : null;
      if (old != null && old != descriptor && descriptor.getDisplayName().equals(old.getDisplayName()) && !old.isContentReuseProhibited()) {
        contents.removeContent(content, true);
      }
    }
    Content content = descriptor.getAttachedContent();
    if (content == null || content.getManager() == null) {
      content = ContentFactory.SERVICE.getInstance().createContent(descriptor.getComponent(), descriptor.getDisplayName(), true);
      content.setDisposer(descriptor);
      descriptor.setAttachedContent(content);
      contents.addContent(content);
    }
    contents.setSelectedContent(content);
    window.activate(null);
  }

  @Override
  public boolean removeRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    ToolWindow window = ToolWindowManager.getInstance(myProject).getToolWindow(executor.getToolWindowId());
    Content content = descriptor.getAttachedContent();
    if (window == null || content == null) return false;
    return window.getContentManager().removeContent(content, true);
  }
}

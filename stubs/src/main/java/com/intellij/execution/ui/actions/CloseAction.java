// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui.actions;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;

/** Closes a run's tab (which stops its process). */
public class CloseAction extends AnAction {
  private final Executor myExecutor;
  private RunContentDescriptor myDescriptor;
  private final Project myProject;

  public CloseAction(Executor executor, RunContentDescriptor descriptor, Project project) {
    super("Close", "Close the tab", IconLoader.findIcon("/actions/cancel.png"));
    myExecutor = executor;
    myDescriptor = descriptor;
    myProject = project;
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(myDescriptor != null);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    if (myDescriptor == null) return;
    if (ExecutionManager.getInstance(myProject).getContentManager().removeRunContent(myExecutor, myDescriptor)) myDescriptor = null;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/** What a run shows in a run tool window: its console, process and component, under a name. */
public class RunContentDescriptor implements Disposable {
  private ExecutionConsole myExecutionConsole;
  private ProcessHandler myProcessHandler;
  private JComponent myComponent;
  private final String myDisplayName;
  private Content myContent;

  public RunContentDescriptor(@Nullable ExecutionConsole executionConsole, @Nullable ProcessHandler processHandler, JComponent component, String displayName) {
    myExecutionConsole = executionConsole;
    myProcessHandler = processHandler;
    myComponent = component;
    myDisplayName = displayName;
    if (executionConsole != null) Disposer.register(this, executionConsole);
  }

  public ExecutionConsole getExecutionConsole() {
    return myExecutionConsole;
  }

  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  /** Whether a new run may take this one's place (not while it still works). */
  public boolean isContentReuseProhibited() {
    return false;
  }

  public Content getAttachedContent() {
    return myContent;
  }

  public void setAttachedContent(Content content) {
    myContent = content;
  }

  @Override
  public void dispose() {
    if (myProcessHandler != null && !myProcessHandler.isProcessTerminated()) myProcessHandler.destroyProcess();
    myExecutionConsole = null;
    myComponent = null;
    myProcessHandler = null;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.application.RunResult;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/** A write action run as a command. */
public abstract class WriteCommandAction<T> {
  private final Project myProject;
  private final String myCommandName;
  private final String myGroupId;
  private final PsiFile[] myFiles;

  protected WriteCommandAction(Project project, PsiFile... files) {
    this(project, "Undefined", files);
  }

  protected WriteCommandAction(Project project, String commandName, PsiFile... files) {
    this(project, commandName, null, files);
  }

  protected WriteCommandAction(Project project, String commandName, String groupId, PsiFile... files) {
    myProject = project;
    myCommandName = commandName;
    myGroupId = groupId;
    // The files are only stored here and this stub never checks them, whereas the host's write
    // command action first asks that these files be made writable and does not run when they
    // cannot be.
    myFiles = files;
  }

  protected abstract void run(Result<T> result) throws Throwable;

  public final Project getProject() {
    return myProject;
  }

  public final String getCommandName() {
    return myCommandName;
  }

  public String getGroupID() {
    return myGroupId;
  }

  protected UndoConfirmationPolicy getUndoConfirmationPolicy() {
    return UndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION;
  }

  /** Runs run() in a write action inside a command; what it threw is rethrown (checked ones wrapped). */
  public RunResult<T> execute() {
    RunResult<T> result = new RunResult<>();
    CommandProcessor.getInstance().executeCommand(myProject, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      try {
        run(result);
      }
      catch (Throwable t) {
        result.setThrowable(t);
      }
    }), myCommandName, myGroupId, getUndoConfirmationPolicy());
    return result.throwException();
  }

  public static void runWriteCommandAction(Project project, Runnable runnable) {
    CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(runnable), "Undefined", null);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;

/** A refactoring: it finds the usages, then changes them (in a command, as a write action). */
public abstract class BaseRefactoringProcessor {
  protected final Project myProject;
  private boolean myPreviewUsages;

  protected BaseRefactoringProcessor(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  protected abstract UsageInfo[] findUsages();

  protected abstract void performRefactoring(@NotNull UsageInfo[] usages);

  @NotNull
  protected String getCommandName() {
    return "Refactoring";
  }

  public void setPreviewUsages(boolean value) {
    myPreviewUsages = value;
  }

  public boolean isPreviewUsages() {
    return myPreviewUsages;
  }

  /** Changes the usages. */
  protected void execute(@NotNull UsageInfo[] usages) {
    CommandProcessor.getInstance().executeCommand(myProject, () ->
      ApplicationManager.getApplication().runWriteAction(() -> performRefactoring(usages)), getCommandName(), null);
  }

  public void run() {
    execute(findUsages());
  }
}

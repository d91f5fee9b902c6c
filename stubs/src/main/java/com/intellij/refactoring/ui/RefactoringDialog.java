// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.refactoring.BaseRefactoringProcessor;
import org.jetbrains.annotations.NotNull;

import javax.swing.AbstractAction;
import javax.swing.Action;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/** A refactoring's dialog: Refactor (the default) and Preview run {@link #doAction()}; preview shows the usages first. */
public abstract class RefactoringDialog extends DialogWrapper {
  protected final Project myProject;
  private final Action myRefactorAction;
  private final Action myPreviewAction;
  private boolean myPreviewUsages;

  protected RefactoringDialog(@NotNull Project project, boolean canBeParent) {
    super(project, canBeParent);
    myProject = project;
    myRefactorAction = new AbstractAction("Refactor") {
      @Override
      public void actionPerformed(ActionEvent e) {
        myPreviewUsages = false;
        doAction();
      }
    };
    myRefactorAction.putValue(DEFAULT_ACTION, Boolean.TRUE);
    myPreviewAction = new AbstractAction("Preview") {
      @Override
      public void actionPerformed(ActionEvent e) {
        myPreviewUsages = true;
        doAction();
      }
    };
  }

  /** Runs the refactoring (usually through {@link #invokeRefactoring}). */
  protected abstract void doAction();

  protected Action getRefactorAction() {
    return myRefactorAction;
  }

  protected Action getPreviewAction() {
    return myPreviewAction;
  }

  protected boolean hasHelpAction() {
    return true;
  }

  protected boolean hasPreviewButton() {
    return true;
  }

  public boolean isPreviewUsages() {
    return myPreviewUsages;
  }

  @Override
  public void setOKActionEnabled(boolean enabled) {
    super.setOKActionEnabled(enabled);
    myRefactorAction.setEnabled(enabled);
  }

  @Override
  protected Action[] createActions() {
    List<Action> actions = new ArrayList<>();
    actions.add(myRefactorAction);
    if (hasPreviewButton()) actions.add(myPreviewAction);
    actions.add(getCancelAction());
    if (hasHelpAction() && getHelpId() != null) actions.add(getHelpAction());
    return actions.toArray(new Action[0]);
  }

  @Override
  protected void doOKAction() {
    myPreviewUsages = false;
    doAction();
  }

  /** Closes the dialog and runs the processor. */
  protected void invokeRefactoring(@NotNull BaseRefactoringProcessor processor) {
    close(OK_EXIT_CODE);
    // The preview flag is passed on, but the processor in this stub changes the usages at once,
    // whereas the platform's processor first shows them for approval.
    processor.setPreviewUsages(isPreviewUsages());
    processor.run();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring;

import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.rename.RenameHandler;
import org.jetbrains.annotations.NotNull;

/** Makes the platform's refactoring handlers. */
public class RefactoringActionHandlerFactory {
  private static final RefactoringActionHandlerFactory ourInstance = new RefactoringActionHandlerFactory();

  public static RefactoringActionHandlerFactory getInstance() {
    return ourInstance;
  }

  /** The platform's rename: a rename dialog for the element, from the element's rename processor. */
  @NotNull
  public RenameHandler createRenameHandler() {
    return new PsiElementRenameHandler();
  }
}

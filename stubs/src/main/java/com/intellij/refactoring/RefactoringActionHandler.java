// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/** Runs a refactoring on what the editor or a view has selected. */
public interface RefactoringActionHandler {
  void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext);

  void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext);
}

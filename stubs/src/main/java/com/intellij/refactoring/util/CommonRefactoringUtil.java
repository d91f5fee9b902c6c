// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Checks and messages that refactorings share. */
public class CommonRefactoringUtil {
  /** Whether the element (its file) may be changed. */
  public static boolean checkReadOnlyStatus(@NotNull Project project, @NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file != null ? file.isWritable() : element.isWritable();
  }

  public static void showErrorHint(@NotNull Project project, @Nullable Editor editor, @NotNull String message, @NotNull String title,
                                   @Nullable String helpId) {
    Messages.showErrorDialog(project, message, title);
  }
}

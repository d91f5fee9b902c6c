// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/** An action offered at the caret (extension point intentionAction). */
public interface IntentionAction {
  IntentionAction[] EMPTY_ARRAY = new IntentionAction[0];

  @NotNull
  String getText();

  @NotNull
  String getFamilyName();

  boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file);

  void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException;

  /** Whether the host runs it inside a write action. */
  boolean startInWriteAction();
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import host.LangExtensions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How elements of a kind are renamed (extension point renamePsiElementProcessor); the default renames any named element. */
public abstract class RenamePsiElementProcessor {
  public static final RenamePsiElementProcessor DEFAULT = new RenamePsiElementProcessor() {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
      return true;
    }
  };

  public abstract boolean canProcessElement(@NotNull PsiElement element);

  @NotNull
  public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element, @Nullable PsiElement nameSuggestionContext,
                                         @Nullable Editor editor) {
    return new RenameDialog(project, element, nameSuggestionContext, editor);
  }

  /** Renames the element itself (the usages are renamed before). */
  public void renameElement(@NotNull PsiElement element, @NotNull String newName, @NotNull UsageInfo[] usages) throws IncorrectOperationException {
    if (!(element instanceof PsiNamedElement)) throw new IncorrectOperationException("cannot rename " + element);
    ((PsiNamedElement)element).setName(newName);
  }

  /** The first registered processor that takes the element, else the default. */
  @NotNull
  public static RenamePsiElementProcessor forElement(@NotNull PsiElement element) {
    for (RenamePsiElementProcessor processor : LangExtensions.all("com.intellij.renamePsiElementProcessor", RenamePsiElementProcessor.class)) {
      if (processor.canProcessElement(element)) return processor;
    }
    return DEFAULT;
  }
}

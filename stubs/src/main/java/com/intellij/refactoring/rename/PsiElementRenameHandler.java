// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import host.LangExtensions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The platform's rename: the element of the data context (or the one the reference at the caret
 * names) gets the rename dialog of its rename processor, unless a veto condition (extension point
 * vetoRenameCondition) refuses it.
 */
public class PsiElementRenameHandler implements RenameHandler {
  @Nullable
  public static PsiElement getElement(DataContext dataContext) {
    return dataContext == null ? null : CommonDataKeys.PSI_ELEMENT.getData(dataContext);
  }

  @SuppressWarnings("unchecked")
  public static boolean isVetoed(@NotNull PsiElement element) {
    for (Condition condition : LangExtensions.all("com.intellij.vetoRenameCondition", Condition.class)) {
      if (condition.value(element)) return true;
    }
    return false;
  }

  @Override
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    PsiElement element = getElement(dataContext);
    return element instanceof PsiNamedElement && !isVetoed(element);
  }

  @Override
  public boolean isRenaming(DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    PsiElement element = getElement(dataContext);
    // When no element is found this stub does nothing, where the platform's handler shows an error
    // hint asking for the caret on the name to rename.
    if (element == null && editor != null && file != null) {
      int offset = editor.getCaretModel().getOffset();
      PsiReference reference = file.findReferenceAt(offset);
      element = reference != null ? reference.resolve() : null;
    }
    if (element != null) rename(project, element, editor);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    if (elements.length > 0) {
      Editor editor = dataContext == null ? null : CommonDataKeys.EDITOR.getData(dataContext);
      rename(project, elements[0], editor);
    }
  }

  private static void rename(Project project, PsiElement element, Editor editor) {
    // Here the dialog opens right after the veto check; the platform's handler also checks first
    // that the element's file can be changed.
    if (isVetoed(element)) return;
    RenamePsiElementProcessor.forElement(element).createRenameDialog(project, element, null, editor).show();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.usageView.UsageInfo;
import host.ReferenceSearch;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** Renames an element: the references to it in the project's files get the new name, then the element. */
public class RenameProcessor extends BaseRefactoringProcessor {
  private final PsiElement myElement;
  private final String myNewName;
  private final boolean mySearchInComments;
  private final boolean mySearchTextOccurrences;

  public RenameProcessor(@NotNull Project project, @NotNull PsiElement element, @NotNull @NonNls String newName, boolean isSearchInComments,
                         boolean isSearchTextOccurrences) {
    super(project);
    myElement = element;
    myNewName = newName;
    mySearchInComments = isSearchInComments;
    mySearchTextOccurrences = isSearchTextOccurrences;
  }

  @NotNull
  public String getNewName() {
    return myNewName;
  }

  @NotNull
  @Override
  protected String getCommandName() {
    return "Rename";
  }

  @NotNull
  @Override
  protected UsageInfo[] findUsages() {
    // Only references are collected; the stored comment and text flags have no effect here, while
    // the platform's processor also finds occurrences in comments and plain text when they are
    // set.
    List<UsageInfo> result = new ArrayList<>();
    for (PsiReference reference : ReferenceSearch.findReferences(myProject, myElement)) result.add(new UsageInfo(reference));
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    for (UsageInfo usage : usages) {
      PsiReference reference = usage.getReference();
      if (reference != null && usage.getElement() != null) reference.handleElementRename(myNewName);
    }
    RenamePsiElementProcessor.forElement(myElement).renameElement(myElement, myNewName, usages);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** A problem an inspection found: the element, the message, how it is highlighted, the fixes. */
public class ProblemDescriptor {
  private final PsiElement myElement;
  private final String myDescriptionTemplate;
  private final ProblemHighlightType myHighlightType;
  private final LocalQuickFix[] myFixes;

  public ProblemDescriptor(@NotNull PsiElement element, @NotNull String descriptionTemplate, @NotNull ProblemHighlightType highlightType,
                           @NotNull LocalQuickFix[] fixes) {
    myElement = element;
    myDescriptionTemplate = descriptionTemplate;
    myHighlightType = highlightType;
    myFixes = fixes;
  }

  @NotNull
  public PsiElement getPsiElement() {
    return myElement;
  }

  @NotNull
  public String getDescriptionTemplate() {
    return myDescriptionTemplate;
  }

  @NotNull
  public ProblemHighlightType getHighlightType() {
    return myHighlightType;
  }

  @NotNull
  public LocalQuickFix[] getFixes() {
    return myFixes;
  }

  @Override
  public String toString() {
    return myHighlightType + " " + myElement.getTextRange() + " '" + myDescriptionTemplate + "'";
  }
}

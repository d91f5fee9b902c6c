// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.usageView;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A place that uses an element: the element there, and the reference when there is one. */
public class UsageInfo {
  public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];

  private final PsiElement myElement;
  private final PsiReference myReference;

  public UsageInfo(@NotNull PsiElement element) {
    myElement = element;
    myReference = null;
  }

  public UsageInfo(@NotNull PsiReference reference) {
    myElement = reference.getElement();
    myReference = reference;
  }

  @Nullable
  public PsiElement getElement() {
    return myElement.isValid() ? myElement : null;
  }

  @Nullable
  public PsiReference getReference() {
    return myReference;
  }

  /** The used range, relative to the element. */
  @Nullable
  public TextRange getRangeInElement() {
    return myReference != null ? myReference.getRangeInElement() : new TextRange(0, myElement.getTextLength());
  }

  @Override
  public String toString() {
    return "UsageInfo(" + myElement + (myReference == null ? "" : ", " + myReference.getRangeInElement()) + ")";
  }
}

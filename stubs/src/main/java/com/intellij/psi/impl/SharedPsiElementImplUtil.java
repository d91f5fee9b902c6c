// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.Nullable;

/** What elements of any kind compute the same way. */
public class SharedPsiElementImplUtil {
  @Nullable
  public static PsiElement getNextSibling(PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent == null) return null;
    PsiElement[] children = parent.getChildren();
    for (int i = 0; i < children.length - 1; i++) {
      if (children[i] == element) return children[i + 1];
    }
    return null;
  }

  @Nullable
  public static PsiElement getPrevSibling(PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent == null) return null;
    PsiElement[] children = parent.getChildren();
    for (int i = 1; i < children.length; i++) {
      if (children[i] == element) return children[i - 1];
    }
    return null;
  }

  /**
   * The reference at an offset (relative to the element's start): from the leaf there up to the
   * element, the first element with a reference whose range holds the offset.
   */
  @Nullable
  public static PsiReference findReferenceAt(PsiElement thisElement, int offset) {
    if (thisElement == null) return null;
    PsiElement element = thisElement.findElementAt(offset);
    TextRange thisRange = thisElement.getTextRange();
    if (element == null || thisRange == null) return null;
    int absolute = thisRange.getStartOffset() + offset;
    for (PsiElement e = element; e != null; e = e.getParent()) {
      TextRange range = e.getTextRange();
      if (range == null) break;
      for (PsiReference reference : e.getReferences()) {
        TextRange inElement = reference.getRangeInElement();
        int start = range.getStartOffset() + inElement.getStartOffset();
        int end = range.getStartOffset() + inElement.getEndOffset();
        if (start <= absolute && absolute <= end) return reference;
      }
      if (e == thisElement) break;
    }
    return null;
  }
}

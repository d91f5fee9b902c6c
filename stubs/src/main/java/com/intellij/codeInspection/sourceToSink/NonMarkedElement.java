// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.sourceToSink;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A declaration whose values the analysis could not follow (a parameter, a field, a method), and
 * the reference to it that was followed; marking the declaration as safe makes the value known.
 */
public class NonMarkedElement {
  @Nullable
  public final PsiElement myNonMarked;
  @Nullable
  public final PsiElement myRef;

  public NonMarkedElement(@Nullable PsiElement nonMarked, @Nullable PsiElement ref) {
    myNonMarked = nonMarked;
    myRef = ref;
  }

  @Override
  public String toString() {
    return "NonMarkedElement(" + myNonMarked + ")";
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** A Java type: its full text (java.util.List<java.lang.String>) and its short one (List<String>). */
public abstract class PsiType {
  @NotNull
  public abstract String getCanonicalText();

  @NotNull
  public abstract String getPresentableText();

  public boolean equalsToText(@NonNls @NotNull String text) {
    return getCanonicalText().equals(text);
  }

  @Override
  public String toString() {
    return "PsiType:" + getPresentableText();
  }
}

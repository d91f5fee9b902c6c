// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** An element whose text may hold text of another language (such as an XML text holding SQL). */
public interface PsiLanguageInjectionHost extends PsiElement {
  /** Whether another language can be injected into it now. */
  boolean isValidHost();
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** A whitespace leaf. */
public interface PsiWhiteSpace extends PsiElement {
}

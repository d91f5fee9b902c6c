// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** A file made of a piece of code edited in a field (an expression, a condition). */
public interface PsiCodeFragment extends PsiFile {
}

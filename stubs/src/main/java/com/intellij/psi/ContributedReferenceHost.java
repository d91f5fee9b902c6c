// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

/** An element whose references all come from the registered reference providers. */
public interface ContributedReferenceHost extends PsiElement {
}

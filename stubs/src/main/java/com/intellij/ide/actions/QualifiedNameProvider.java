// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/** Gives an element's qualified name for Copy Reference, and finds the element again by it (the qualifiedNameProvider extension point). */
public interface QualifiedNameProvider {
  PsiElement adjustElementToCopy(PsiElement element);

  String getQualifiedName(PsiElement element);

  PsiElement qualifiedNameToElement(String fqn, Project project);

  void insertQualifiedName(String fqn, PsiElement element, Editor editor, Project project);
}

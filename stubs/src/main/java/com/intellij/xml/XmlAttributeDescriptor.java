// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a schema declares of an attribute: its name and the declaration (the schema's attribute tag). */
public interface XmlAttributeDescriptor {
  @NotNull
  String getName();

  @Nullable
  PsiElement getDeclaration();
}

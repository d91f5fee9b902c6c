// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

/** An XML file: its document, which holds the root tag. */
public interface XmlFile extends PsiFile, XmlElement {
  @Nullable
  XmlDocument getDocument();

  @Nullable
  XmlTag getRootTag();
}

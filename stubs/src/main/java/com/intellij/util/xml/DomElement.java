// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

/** An element of a model bound to an XML file: the tag it stands for and the file element at its root. */
public interface DomElement {
  @Nullable
  XmlTag getXmlTag();

  @Nullable
  DomElement getParent();

  DomFileElement<?> getRoot();

  boolean isValid();
}

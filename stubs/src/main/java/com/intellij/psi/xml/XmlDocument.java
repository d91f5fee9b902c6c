// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.xml;

import org.jetbrains.annotations.Nullable;

/** The content of an XML file: the prolog, the root tag and what follows it. */
public interface XmlDocument extends XmlElement {
  @Nullable
  XmlTag getRootTag();
}

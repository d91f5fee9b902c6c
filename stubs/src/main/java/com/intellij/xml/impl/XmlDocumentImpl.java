// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** The document node of an XML file. */
public class XmlDocumentImpl extends XmlElementImpl implements XmlDocument {
  public XmlDocumentImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public XmlTag getRootTag() {
    List<XmlTag> tags = childrenOfType(XmlElementType.XML_TAG, XmlTag.class);
    return tags.isEmpty() ? null : tags.get(0);
  }
}

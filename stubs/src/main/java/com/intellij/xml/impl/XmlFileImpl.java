// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

/** An XML file read by {@link XmlParserDefinition}. */
public class XmlFileImpl extends PsiFileBase implements XmlFile {
  public XmlFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, XmlLanguage.INSTANCE);
  }

  @Override
  public XmlDocument getDocument() {
    ASTNode node = getTreeElement().findChildByType(XmlElementType.XML_DOCUMENT);
    return node == null ? null : (XmlDocument)node.getPsi();
  }

  @Override
  public XmlTag getRootTag() {
    XmlDocument document = getDocument();
    return document == null ? null : document.getRootTag();
  }
}

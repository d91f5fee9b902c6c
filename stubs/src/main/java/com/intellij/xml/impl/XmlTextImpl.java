// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A text node: character data, references and CDATA sections between tags. */
public class XmlTextImpl extends XmlElementImpl implements XmlText {
  public XmlTextImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public String getValue() {
    ASTNode first = getNode().getFirstChildNode();
    return first == null ? "" : decode(first, null);
  }

  @Nullable
  @Override
  public XmlTag getParentTag() {
    PsiElement parent = getParent();
    return parent instanceof XmlTag ? (XmlTag)parent : null;
  }

  @Override
  public boolean isValidHost() {
    return true;
  }

  @Override
  public String toString() {
    return "XmlText:" + getText();
  }
}

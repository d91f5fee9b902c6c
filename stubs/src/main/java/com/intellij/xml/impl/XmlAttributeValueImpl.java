// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTokenType;
import org.jetbrains.annotations.NotNull;

/** The quoted value of an attribute: delimiters and the value token between them. */
public class XmlAttributeValueImpl extends XmlElementImpl implements XmlAttributeValue {
  public XmlAttributeValueImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public String getValue() {
    ASTNode token = getNode().findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN);
    return token == null ? "" : decodeEntities(token.getText());
  }

  /** The range between the quotes, relative to this element. */
  @NotNull
  public TextRange getValueRangeInElement() {
    int length = getTextLength();
    int start = getNode().findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) == null ? 0 : 1;
    int end = getNode().findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) == null ? length : length - 1;
    return new TextRange(start, Math.max(start, end));
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @Override
  public PsiReference getReference() {
    PsiReference[] references = getReferences();
    return references.length == 0 ? null : references[0];
  }

  @Override
  public String toString() {
    return "XmlAttributeValue:" + getText();
  }
}

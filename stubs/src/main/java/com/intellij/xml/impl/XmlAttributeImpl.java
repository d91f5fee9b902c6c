// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** An attribute node: its name, '=' and the quoted value. */
public class XmlAttributeImpl extends XmlElementImpl implements XmlAttribute {
  public XmlAttributeImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public String getName() {
    ASTNode name = nameNode();
    return name == null ? "" : name.getText();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    replaceName(nameNode(), name);
    return this;
  }

  @NotNull
  @Override
  public String getLocalName() {
    String name = getName();
    return name.substring(name.indexOf(':') + 1);
  }

  @NotNull
  @Override
  public String getNamespacePrefix() {
    String name = getName();
    int colon = name.indexOf(':');
    return colon < 0 ? "" : name.substring(0, colon);
  }

  @NotNull
  @Override
  public String getNamespace() {
    String prefix = getNamespacePrefix();
    XmlTag tag = getParent();
    if (prefix.isEmpty() || "xmlns".equals(prefix) || !(tag instanceof XmlTagImpl)) return "";
    return ((XmlTagImpl)tag).getNamespaceByPrefix(prefix);
  }

  @Nullable
  @Override
  public String getValue() {
    XmlAttributeValue value = getValueElement();
    return value == null ? null : value.getValue();
  }

  @Nullable
  @Override
  public XmlAttributeValue getValueElement() {
    List<XmlAttributeValue> values = childrenOfType(XmlElementType.XML_ATTRIBUTE_VALUE, XmlAttributeValue.class);
    return values.isEmpty() ? null : values.get(0);
  }

  @Override
  public XmlTag getParent() {
    PsiElement parent = super.getParent();
    return parent instanceof XmlTag ? (XmlTag)parent : null;
  }

  @Nullable
  @Override
  public XmlAttributeDescriptor getDescriptor() {
    // The stub looks only in a schema file read from disk through the root tag's xsi location
    // attributes, while the platform asks the parent tag's element descriptor.
    return XmlSchemaDescriptors.findAttributeDescriptor(this);
  }

  @Override
  public String toString() {
    return "XmlAttribute:" + getName();
  }
}

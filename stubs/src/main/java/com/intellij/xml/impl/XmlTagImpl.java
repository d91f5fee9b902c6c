// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A tag node: start tag (name, attributes), content and end tag. */
public class XmlTagImpl extends XmlElementImpl implements XmlTag {
  public XmlTagImpl(@NotNull ASTNode node) {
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
    ASTNode endName = null;
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == XmlTokenType.XML_END_TAG_START) {
        ASTNode next = child.getTreeNext();
        while (next != null && next.getElementType() != XmlTokenType.XML_NAME && next.getElementType() != XmlTokenType.XML_TAG_END) {
          next = next.getTreeNext();
        }
        if (next != null && next.getElementType() == XmlTokenType.XML_NAME) endName = next;
      }
    }
    replaceName(endName, name);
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
    return getNamespaceByPrefix(getNamespacePrefix());
  }

  /** The URI the prefix is bound to by this tag or the nearest enclosing one that declares it. */
  @NotNull
  public String getNamespaceByPrefix(@NotNull String prefix) {
    if ("xml".equals(prefix)) return "http://www.w3.org/XML/1998/namespace";
    String declaration = prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
    // Only xmlns attributes on this tag and its enclosing tags are read here; the platform's tag
    // can also take a namespace from outside the tags, such as a file's implicit namespaces, which
    // this stub never consults.
    for (XmlTag tag = this; tag != null; tag = tag.getParentTag()) {
      String uri = tag.getAttributeValue(declaration);
      if (uri != null) return uri;
    }
    return "";
  }

  @NotNull
  @Override
  public XmlAttribute[] getAttributes() {
    return childrenOfType(XmlElementType.XML_ATTRIBUTE, XmlAttribute.class).toArray(XmlAttribute.EMPTY_ARRAY);
  }

  @Nullable
  @Override
  public XmlAttribute getAttribute(String qname) {
    for (XmlAttribute attribute : getAttributes()) {
      if (attribute.getName().equals(qname)) return attribute;
    }
    return null;
  }

  @Nullable
  @Override
  public String getAttributeValue(String qname) {
    XmlAttribute attribute = getAttribute(qname);
    return attribute == null ? null : attribute.getValue();
  }

  @NotNull
  @Override
  public XmlTag[] getSubTags() {
    return childrenOfType(XmlElementType.XML_TAG, XmlTag.class).toArray(XmlTag.EMPTY);
  }

  /** A name without a prefix also finds the sub tags of that local name in this tag's namespace. */
  @NotNull
  @Override
  public XmlTag[] findSubTags(String qname) {
    List<XmlTag> result = new ArrayList<>();
    boolean local = qname.indexOf(':') < 0;
    String namespace = local ? getNamespace() : null;
    for (XmlTag tag : getSubTags()) {
      // The platform's one-argument findSubTags compares whole names only, while the local-name
      // branch here also finds sub tags of this tag's namespace under another prefix or none.
      if (tag.getName().equals(qname) || local && tag.getLocalName().equals(qname) && tag.getNamespace().equals(namespace)) {
        result.add(tag);
      }
    }
    return result.toArray(XmlTag.EMPTY);
  }

  @Nullable
  @Override
  public XmlTag getParentTag() {
    PsiElement parent = getParent();
    return parent instanceof XmlTag ? (XmlTag)parent : null;
  }

  @Override
  public String toString() {
    return "XmlTag:" + getName();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.xml;

import com.intellij.psi.PsiNamedElement;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An attribute of a tag: name = "value". */
public interface XmlAttribute extends XmlElement, PsiNamedElement {
  XmlAttribute[] EMPTY_ARRAY = new XmlAttribute[0];

  /** The name as written, with its prefix. */
  @NotNull
  @Override
  String getName();

  @NotNull
  String getLocalName();

  @NotNull
  String getNamespacePrefix();

  /** The namespace of a prefixed attribute, or an empty string. */
  @NotNull
  String getNamespace();

  /** The value with the entities decoded; null when the attribute has no value. */
  @Nullable
  String getValue();

  @Nullable
  XmlAttributeValue getValueElement();

  @Override
  XmlTag getParent();

  /** What the schema of the tag's namespace declares of the attribute, if a schema is found. */
  @Nullable
  XmlAttributeDescriptor getDescriptor();
}

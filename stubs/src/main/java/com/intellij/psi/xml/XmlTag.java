// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.xml;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tag: its name (with the namespace prefix), attributes, sub tags and texts. */
public interface XmlTag extends XmlElement, PsiNamedElement {
  XmlTag[] EMPTY = new XmlTag[0];

  /** The name as written, with its prefix. */
  @NotNull
  @Override
  String getName();

  /** The name without its prefix. */
  @NotNull
  String getLocalName();

  /** The prefix before the colon, or an empty string. */
  @NotNull
  String getNamespacePrefix();

  /** The namespace URI the prefix (or the default namespace) is bound to here, or an empty string. */
  @NotNull
  String getNamespace();

  @NotNull
  XmlAttribute[] getAttributes();

  /** The attribute of that name as written (with its prefix, if any). */
  @Nullable
  XmlAttribute getAttribute(@NonNls String qname);

  /** The attribute's value with the entities decoded, or null when the tag has no such attribute. */
  @Nullable
  String getAttributeValue(@NonNls String qname);

  @NotNull
  XmlTag[] getSubTags();

  /** The sub tags with that name (as written, or their local name when the name has no prefix). */
  @NotNull
  XmlTag[] findSubTags(@NonNls String qname);

  @Nullable
  XmlTag getParentTag();
}

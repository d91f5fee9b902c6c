// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.xml;

import com.intellij.psi.ContributedReferenceHost;
import org.jetbrains.annotations.NotNull;

/** The quoted value of an attribute; its references come from the reference providers. */
public interface XmlAttributeValue extends XmlElement, ContributedReferenceHost {
  /** The text between the quotes, with the entities decoded. */
  @NotNull
  String getValue();
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;

/** The root of an XML file's model: the file and the model of its root tag. */
public interface DomFileElement<T extends DomElement> extends DomElement {
  @NotNull
  XmlFile getFile();

  @NotNull
  T getRootElement();
}

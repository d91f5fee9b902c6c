// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

/** What the start of an XML file tells: the name of its root tag. */
public class XmlFileHeader {
  private final String myRootTagLocalName;

  public XmlFileHeader(@Nullable String rootTagLocalName) {
    myRootTagLocalName = rootTagLocalName;
  }

  /** The root tag's name without its namespace prefix, or null when the text has no tag. */
  @Nullable
  public String getRootTagLocalName() {
    return myRootTagLocalName;
  }
}

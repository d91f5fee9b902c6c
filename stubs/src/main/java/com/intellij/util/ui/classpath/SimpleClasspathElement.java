// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.classpath;

import org.jdom.Element;

import java.io.IOException;
import java.util.List;

/** One entry of a driver's class path: the urls of its class roots. */
public interface SimpleClasspathElement {
  String getPresentableName();

  List<String> getClassesRootUrls();

  /** Writes the entry into the element, as {@code <url>} children. */
  void serialize(Element element) throws IOException;
}

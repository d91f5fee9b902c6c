// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;

/** Helpers over XML models. */
public class DomUtil {
  private DomUtil() {
  }

  /** The file the element's model is read from. */
  @NotNull
  public static XmlFile getFile(@NotNull DomElement element) {
    return element.getRoot().getFile();
  }
}

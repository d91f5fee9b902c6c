// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.util;

import org.jetbrains.annotations.NotNull;

/** Texts for Swing's HTML labels. */
public class XmlStringUtil {
  private XmlStringUtil() {
  }

  /** The text between html tags, so a label shows it as HTML. */
  @NotNull
  public static String wrapInHtml(@NotNull Object text) {
    return "<html>" + text + "</html>";
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lang.Language;

/** The XML language (id "XML", the one StdFileTypes.XML names). */
public class XmlLanguage extends Language {
  public static final XmlLanguage INSTANCE = new XmlLanguage();

  private XmlLanguage() {
    super("XML", "text/xml", "application/xml");
  }
}

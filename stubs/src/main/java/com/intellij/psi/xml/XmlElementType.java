// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.xml.impl.XmlLanguage;

/** The nodes of an XML file's tree. */
public interface XmlElementType {
  IFileElementType XML_FILE = new IFileElementType("XML_FILE", XmlLanguage.INSTANCE);
  IElementType XML_DOCUMENT = new IElementType("XML_DOCUMENT", XmlLanguage.INSTANCE);
  IElementType XML_TAG = new IElementType("XML_TAG", XmlLanguage.INSTANCE);
  IElementType XML_ATTRIBUTE = new IElementType("XML_ATTRIBUTE", XmlLanguage.INSTANCE);
  IElementType XML_ATTRIBUTE_VALUE = new IElementType("XML_ATTRIBUTE_VALUE", XmlLanguage.INSTANCE);
  IElementType XML_TEXT = new IElementType("XML_TEXT", XmlLanguage.INSTANCE);
}

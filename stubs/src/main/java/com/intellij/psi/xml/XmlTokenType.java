// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.xml.impl.XmlLanguage;

/** The tokens of XML text. */
public interface XmlTokenType {
  IElementType XML_START_TAG_START = new IElementType("XML_START_TAG_START", XmlLanguage.INSTANCE);
  IElementType XML_END_TAG_START = new IElementType("XML_END_TAG_START", XmlLanguage.INSTANCE);
  IElementType XML_TAG_END = new IElementType("XML_TAG_END", XmlLanguage.INSTANCE);
  IElementType XML_EMPTY_ELEMENT_END = new IElementType("XML_EMPTY_ELEMENT_END", XmlLanguage.INSTANCE);
  IElementType XML_NAME = new IElementType("XML_NAME", XmlLanguage.INSTANCE);
  IElementType XML_EQ = new IElementType("XML_EQ", XmlLanguage.INSTANCE);
  IElementType XML_ATTRIBUTE_VALUE_START_DELIMITER = new IElementType("XML_ATTRIBUTE_VALUE_START_DELIMITER", XmlLanguage.INSTANCE);
  IElementType XML_ATTRIBUTE_VALUE_TOKEN = new IElementType("XML_ATTRIBUTE_VALUE_TOKEN", XmlLanguage.INSTANCE);
  IElementType XML_ATTRIBUTE_VALUE_END_DELIMITER = new IElementType("XML_ATTRIBUTE_VALUE_END_DELIMITER", XmlLanguage.INSTANCE);
  IElementType XML_DATA_CHARACTERS = new IElementType("XML_DATA_CHARACTERS", XmlLanguage.INSTANCE);
  IElementType XML_ENTITY_REF_TOKEN = new IElementType("XML_ENTITY_REF_TOKEN", XmlLanguage.INSTANCE);
  IElementType XML_CDATA = new IElementType("XML_CDATA", XmlLanguage.INSTANCE);
  IElementType XML_COMMENT = new IElementType("XML_COMMENT", XmlLanguage.INSTANCE);
  /** A processing instruction, the XML declaration included. */
  IElementType XML_PI = new IElementType("XML_PI", XmlLanguage.INSTANCE);
  IElementType XML_DOCTYPE = new IElementType("XML_DOCTYPE", XmlLanguage.INSTANCE);
  IElementType XML_BAD_CHARACTER = new IElementType("XML_BAD_CHARACTER", XmlLanguage.INSTANCE);

  /**
   * Here a whole comment is one XML_COMMENT token, unlike the platform's XML lexer, which splits a
   * comment into start, character and end tokens and puts those in its comment set.
   */
  TokenSet COMMENTS = TokenSet.create(XML_COMMENT);
  /** The tokens a text is made of. */
  TokenSet TEXT_TOKENS = TokenSet.create(XML_DATA_CHARACTERS, XML_ENTITY_REF_TOKEN, XML_CDATA);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.parsing;

import com.intellij.lang.properties.PropertiesLanguage;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

/** The tokens and nodes of a properties file. */
public interface PropertiesTokenTypes {
  /**
   * The platform also defines BAD_CHARACTER here; this stub has none, and its lexer never produces
   * one.
   */
  IElementType KEY_CHARACTERS = new IElementType("KEY_CHARACTERS", PropertiesLanguage.INSTANCE);
  IElementType KEY_VALUE_SEPARATOR = new IElementType("KEY_VALUE_SEPARATOR", PropertiesLanguage.INSTANCE);
  IElementType VALUE_CHARACTERS = new IElementType("VALUE_CHARACTERS", PropertiesLanguage.INSTANCE);
  IElementType END_OF_LINE_COMMENT = new IElementType("END_OF_LINE_COMMENT", PropertiesLanguage.INSTANCE);
  IElementType WHITE_SPACE = TokenType.WHITE_SPACE;

  IFileElementType FILE = new IFileElementType("PROPERTIES_FILE", PropertiesLanguage.INSTANCE);
  IElementType PROPERTIES_LIST = new IElementType("PROPERTIES_LIST", PropertiesLanguage.INSTANCE);
  IElementType PROPERTY = new IElementType("PROPERTY", PropertiesLanguage.INSTANCE);

  TokenSet COMMENTS = TokenSet.create(END_OF_LINE_COMMENT);
}

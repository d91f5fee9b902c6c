// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.psi;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * The tokens of SQL text and the nodes the parser makes of them.
 */
public interface SqlTokenTypes {
  IElementType WHITE_SPACE = TokenType.WHITE_SPACE;
  IElementType LINE_COMMENT = new IElementType("SQL_LINE_COMMENT", SqlLanguage.INSTANCE);
  IElementType BLOCK_COMMENT = new IElementType("SQL_BLOCK_COMMENT", SqlLanguage.INSTANCE);
  IElementType KEYWORD = new IElementType("SQL_KEYWORD", SqlLanguage.INSTANCE);
  IElementType IDENTIFIER = new IElementType("SQL_IDENTIFIER", SqlLanguage.INSTANCE);
  IElementType QUOTED_IDENTIFIER = new IElementType("SQL_QUOTED_IDENTIFIER", SqlLanguage.INSTANCE);
  IElementType STRING = new IElementType("SQL_STRING", SqlLanguage.INSTANCE);
  IElementType NUMBER = new IElementType("SQL_NUMBER", SqlLanguage.INSTANCE);
  IElementType SEMICOLON = new IElementType("SQL_SEMICOLON", SqlLanguage.INSTANCE);
  IElementType COMMA = new IElementType("SQL_COMMA", SqlLanguage.INSTANCE);
  IElementType DOT = new IElementType("SQL_DOT", SqlLanguage.INSTANCE);
  IElementType PARENTHESIS = new IElementType("SQL_PARENTHESIS", SqlLanguage.INSTANCE);
  IElementType OPERATION = new IElementType("SQL_OPERATION", SqlLanguage.INSTANCE);

  IFileElementType FILE = new IFileElementType("SQL_FILE", SqlLanguage.INSTANCE);
  /** A statement: the tokens up to the next semicolon outside of strings and comments. */
  IElementType STATEMENT = new IElementType("SQL_STATEMENT", SqlLanguage.INSTANCE);

  TokenSet COMMENTS = TokenSet.create(LINE_COMMENT, BLOCK_COMMENT);
  TokenSet STRINGS = TokenSet.create(STRING);
}

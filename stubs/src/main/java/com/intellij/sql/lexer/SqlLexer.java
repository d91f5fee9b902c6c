// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlTokenTypes;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Splits SQL text into tokens: blanks, line (--) and block comments, 'strings' (a doubled quote stays
 * inside), "quoted", `quoted` and [quoted] names, numbers, keywords, names and symbols.
 */
public class SqlLexer extends LexerBase {
  private static final Set<String> KEYWORDS = Set.of(
    "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUTO_INCREMENT", "BEGIN", "BETWEEN", "BY", "CASCADE", "CASE", "CAST",
    "CHECK", "COLUMN", "COMMIT", "CONSTRAINT", "CREATE", "CROSS", "DATABASE", "DECLARE", "DEFAULT", "DELETE", "DESC",
    "DISTINCT", "DROP", "ELSE", "END", "EXCEPT", "EXEC", "EXECUTE", "EXISTS", "FALSE", "FETCH", "FIRST", "FOR", "FOREIGN",
    "FROM", "FULL", "FUNCTION", "GRANT", "GROUP", "HAVING", "IF", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTO",
    "IS", "JOIN", "KEY", "LEFT", "LIKE", "LIMIT", "MODIFY", "NOT", "NULL", "OFFSET", "ON", "OR", "ORDER", "OUTER",
    "PRIMARY", "PROCEDURE", "REFERENCES", "RENAME", "REPLACE", "RESTRICT", "RETURNS", "REVOKE", "RIGHT", "ROLLBACK",
    "ROWS", "SCHEMA", "SELECT", "SEQUENCE", "SET", "TABLE", "THEN", "TO", "TOP", "TRIGGER", "TRUE", "TRUNCATE", "UNION",
    "UNIQUE", "UPDATE", "USING", "VALUES", "VIEW", "WHEN", "WHERE", "WITH");

  private CharSequence myBuffer = "";
  private int myEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private IElementType myTokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokenEnd = startOffset;
    advance();
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public IElementType getTokenType() {
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @NotNull
  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }

  @Override
  public void advance() {
    myTokenStart = myTokenEnd;
    if (myTokenStart >= myEnd) {
      myTokenType = null;
      return;
    }
    int i = myTokenStart;
    char c = myBuffer.charAt(i);
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
      set(SqlTokenTypes.WHITE_SPACE, i);
    }
    else if (c == '-' && startsWith(i, "--")) {
      while (i < myEnd && myBuffer.charAt(i) != '\n') i++;
      set(SqlTokenTypes.LINE_COMMENT, i);
    }
    else if (c == '/' && startsWith(i, "/*")) {
      int end = indexOf("*/", i + 2);
      set(SqlTokenTypes.BLOCK_COMMENT, end < 0 ? myEnd : end + 2);
    }
    else if (c == '\'') {
      set(SqlTokenTypes.STRING, skipQuoted(i, '\''));
    }
    else if (c == '"' || c == '`') {
      set(SqlTokenTypes.QUOTED_IDENTIFIER, skipQuoted(i, c));
    }
    else if (c == '[') {
      set(SqlTokenTypes.QUOTED_IDENTIFIER, skipQuoted(i, ']'));
    }
    else if (Character.isDigit(c) || c == '.' && i + 1 < myEnd && Character.isDigit(myBuffer.charAt(i + 1))) {
      while (i < myEnd && (Character.isLetterOrDigit(myBuffer.charAt(i)) || myBuffer.charAt(i) == '.')) i++;
      set(SqlTokenTypes.NUMBER, i);
    }
    else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
      while (i < myEnd && isNameChar(myBuffer.charAt(i))) i++;
      String word = myBuffer.subSequence(myTokenStart, i).toString().toUpperCase(Locale.ENGLISH);
      set(KEYWORDS.contains(word) ? SqlTokenTypes.KEYWORD : SqlTokenTypes.IDENTIFIER, i);
    }
    else if (c == ';') {
      set(SqlTokenTypes.SEMICOLON, i + 1);
    }
    else if (c == ',') {
      set(SqlTokenTypes.COMMA, i + 1);
    }
    else if (c == '.') {
      set(SqlTokenTypes.DOT, i + 1);
    }
    else if (c == '(' || c == ')') {
      set(SqlTokenTypes.PARENTHESIS, i + 1);
    }
    else {
      i++;
      while (i < myEnd && "<>=!|&+-*/%^~:?".indexOf(myBuffer.charAt(i)) >= 0 && "<>=!|".indexOf(c) >= 0) i++;
      set(SqlTokenTypes.OPERATION, i);
    }
  }

  private void set(IElementType type, int end) {
    myTokenType = type;
    myTokenEnd = Math.min(end, myEnd);
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@';
  }

  private boolean startsWith(int offset, String s) {
    if (offset + s.length() > myEnd) return false;
    for (int i = 0; i < s.length(); i++) {
      if (myBuffer.charAt(offset + i) != s.charAt(i)) return false;
    }
    return true;
  }

  private int indexOf(String s, int from) {
    for (int i = from; i + s.length() <= myEnd; i++) {
      if (startsWith(i, s)) return i;
    }
    return -1;
  }

  /** The end of the quoted text that starts at the offset; a doubled closing quote stays inside. */
  private int skipQuoted(int start, char close) {
    int i = start + 1;
    while (i < myEnd) {
      if (myBuffer.charAt(i) == close) {
        if (i + 1 < myEnd && myBuffer.charAt(i + 1) == close) {
          i += 2;
          continue;
        }
        return i + 1;
      }
      i++;
    }
    return myEnd;
  }
}

package com.intellij.persistence.mongodb.json;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits MongoDB shell JSON into tokens: braces, brackets, colons and commas; strings in double or
 * single quotes (a string without its closing quote ends at the line's end, an escaped line break
 * continuing it); numbers, taken with every letter, digit and dot that follows so that a malformed
 * one stays one token; true, false and null; identifiers (keys and other bare words); line and
 * block comments; whitespace. Anything else is a bad character.
 */
public class MongoDBJsonLexer extends LexerBase {
  private CharSequence myBuffer = "";
  private int myBufferEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private IElementType myTokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myBufferEnd = endOffset;
    myTokenEnd = startOffset;
    advance();
  }

  @Override
  public int getState() {
    return 0;
  }

  @Nullable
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
    return myBufferEnd;
  }

  @Override
  public void advance() {
    myTokenStart = myTokenEnd;
    if (myTokenStart >= myBufferEnd) {
      myTokenType = null;
      return;
    }
    final char c = myBuffer.charAt(myTokenStart);
    int end = myTokenStart + 1;
    if (Character.isWhitespace(c)) {
      while (end < myBufferEnd && Character.isWhitespace(myBuffer.charAt(end))) end++;
      myTokenType = TokenType.WHITE_SPACE;
    }
    else if (c == '{') {
      myTokenType = MongoDBJsonElementTypes.L_CURLY;
    }
    else if (c == '}') {
      myTokenType = MongoDBJsonElementTypes.R_CURLY;
    }
    else if (c == '[') {
      myTokenType = MongoDBJsonElementTypes.L_BRACKET;
    }
    else if (c == ']') {
      myTokenType = MongoDBJsonElementTypes.R_BRACKET;
    }
    else if (c == ':') {
      myTokenType = MongoDBJsonElementTypes.COLON;
    }
    else if (c == ',') {
      myTokenType = MongoDBJsonElementTypes.COMMA;
    }
    else if (c == '"' || c == '\'') {
      end = stringEnd(c, end);
      myTokenType = c == '"' ? MongoDBJsonElementTypes.DOUBLE_QUOTED_STRING : MongoDBJsonElementTypes.SINGLE_QUOTED_STRING;
    }
    else if (c == '/' && end < myBufferEnd && myBuffer.charAt(end) == '/') {
      while (end < myBufferEnd && myBuffer.charAt(end) != '\n' && myBuffer.charAt(end) != '\r') end++;
      myTokenType = MongoDBJsonElementTypes.LINE_COMMENT;
    }
    else if (c == '/' && end < myBufferEnd && myBuffer.charAt(end) == '*') {
      int pos = myTokenStart + 2;
      while (pos + 1 < myBufferEnd && !(myBuffer.charAt(pos) == '*' && myBuffer.charAt(pos + 1) == '/')) pos++;
      end = pos + 1 < myBufferEnd ? pos + 2 : myBufferEnd;
      myTokenType = MongoDBJsonElementTypes.BLOCK_COMMENT;
    }
    else if (isNumberStart(c, end)) {
      end = numberEnd(end);
      myTokenType = MongoDBJsonElementTypes.NUMBER;
    }
    else if (isIdentifierStart(c)) {
      while (end < myBufferEnd && isIdentifierPart(myBuffer.charAt(end))) end++;
      final String word = myBuffer.subSequence(myTokenStart, end).toString();
      myTokenType = "true".equals(word) ? MongoDBJsonElementTypes.TRUE
                  : "false".equals(word) ? MongoDBJsonElementTypes.FALSE
                  : "null".equals(word) ? MongoDBJsonElementTypes.NULL
                  : MongoDBJsonElementTypes.IDENTIFIER;
    }
    else {
      myTokenType = TokenType.BAD_CHARACTER;
    }
    myTokenEnd = end;
  }

  /**
   * After the closing quote; without one, at the line's end (or the text's end).
   */
  private int stringEnd(char quote, int pos) {
    while (pos < myBufferEnd) {
      final char c = myBuffer.charAt(pos);
      if (c == '\\') {
        pos = Math.min(pos + 2, myBufferEnd);
        continue;
      }
      if (c == quote) return pos + 1;
      if (c == '\n' || c == '\r') return pos;
      pos++;
    }
    return pos;
  }

  /**
   * A digit, or a sign or dot followed by a digit or a dot.
   */
  private boolean isNumberStart(char c, int next) {
    if (Character.isDigit(c)) return true;
    if (c != '-' && c != '+' && c != '.') return false;
    if (next >= myBufferEnd) return false;
    final char n = myBuffer.charAt(next);
    return Character.isDigit(n) || (c != '.' && n == '.');
  }

  /**
   * Letters, digits and dots; a sign only right after an exponent mark.
   */
  private int numberEnd(int pos) {
    while (pos < myBufferEnd) {
      final char c = myBuffer.charAt(pos);
      if (Character.isLetterOrDigit(c) || c == '.' || c == '_') {
        pos++;
      }
      else if ((c == '+' || c == '-') && (myBuffer.charAt(pos - 1) == 'e' || myBuffer.charAt(pos - 1) == 'E') &&
               !isHexNumber(pos)) {
        pos++;
      }
      else {
        break;
      }
    }
    return pos;
  }

  private boolean isHexNumber(int pos) {
    int start = myTokenStart;
    if (myBuffer.charAt(start) == '-' || myBuffer.charAt(start) == '+') start++;
    return pos > start + 1 && myBuffer.charAt(start) == '0' && (myBuffer.charAt(start + 1) == 'x' || myBuffer.charAt(start + 1) == 'X');
  }

  private static boolean isIdentifierStart(char c) {
    return Character.isLetter(c) || c == '_' || c == '$';
  }

  private static boolean isIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$';
  }
}

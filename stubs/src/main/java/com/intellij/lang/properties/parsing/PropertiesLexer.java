// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.parsing;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Splits a properties file into tokens: blanks, # and ! comment lines, and per entry the key, the
 * separator (blanks and an optional = or :) and the value up to the end of the line (a line ending
 * in an odd number of backslashes goes on on the next one).
 */
public class PropertiesLexer extends LexerBase {
  private static final int LINE_START = 0;
  private static final int AFTER_KEY = 1;
  private static final int VALUE = 2;

  private CharSequence myBuffer = "";
  private int myEnd;
  private int myState;
  private int myTokenStart;
  private int myTokenEnd;
  private IElementType myTokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myState = initialState;
    myTokenEnd = startOffset;
    advance();
  }

  @Override
  public int getState() {
    return myState;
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
    if (c == '\n' || c == '\r' || myState == LINE_START && isBlank(c)) {
      while (i < myEnd && (isBlank(myBuffer.charAt(i)) || myBuffer.charAt(i) == '\n' || myBuffer.charAt(i) == '\r')) i++;
      set(PropertiesTokenTypes.WHITE_SPACE, i, LINE_START);
    }
    else if (myState == LINE_START && (c == '#' || c == '!')) {
      set(PropertiesTokenTypes.END_OF_LINE_COMMENT, lineEnd(i), LINE_START);
    }
    else if (myState == LINE_START) {
      while (i < myEnd) {
        char k = myBuffer.charAt(i);
        if (k == '\\' && i + 1 < myEnd && myBuffer.charAt(i + 1) != '\n' && myBuffer.charAt(i + 1) != '\r') {
          i += 2;
          continue;
        }
        if (isBlank(k) || k == '=' || k == ':' || k == '\n' || k == '\r') break;
        i++;
      }
      set(PropertiesTokenTypes.KEY_CHARACTERS, i, AFTER_KEY);
    }
    else if (myState == AFTER_KEY) {
      while (i < myEnd && isBlank(myBuffer.charAt(i))) i++;
      if (i < myEnd && (myBuffer.charAt(i) == '=' || myBuffer.charAt(i) == ':')) {
        i++;
        while (i < myEnd && isBlank(myBuffer.charAt(i))) i++;
      }
      set(PropertiesTokenTypes.KEY_VALUE_SEPARATOR, i, VALUE);
    }
    else {
      set(PropertiesTokenTypes.VALUE_CHARACTERS, valueEnd(i), LINE_START);
    }
  }

  private void set(IElementType type, int end, int state) {
    myTokenType = type;
    myTokenEnd = end;
    myState = state;
  }

  private int lineEnd(int i) {
    while (i < myEnd && myBuffer.charAt(i) != '\n' && myBuffer.charAt(i) != '\r') i++;
    return i;
  }

  /** The end of a value: the end of its line, or of the last line it is continued to. */
  private int valueEnd(int i) {
    while (true) {
      int end = lineEnd(i);
      int backslashes = 0;
      for (int j = end - 1; j >= i && myBuffer.charAt(j) == '\\'; j--) backslashes++;
      if (backslashes % 2 == 0 || end >= myEnd) return end;
      i = end + 1;
      if (i < myEnd && myBuffer.charAt(end) == '\r' && myBuffer.charAt(i) == '\n') i++;
    }
  }

  private static boolean isBlank(char c) {
    return c == ' ' || c == '\t' || c == '\f';
  }

  /** A key or value with its escapes and line continuations decoded. */
  @NotNull
  public static String unescape(@NotNull String text) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i++);
      if (c != '\\' || i >= text.length()) {
        sb.append(c);
        continue;
      }
      char e = text.charAt(i++);
      switch (e) {
        case 't': sb.append('\t'); break;
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 'f': sb.append('\f'); break;
        case 'u':
          if (i + 4 <= text.length()) {
            try {
              sb.append((char)Integer.parseInt(text.substring(i, i + 4), 16));
              i += 4;
              break;
            }
            catch (NumberFormatException ignored) {
            }
          }
          sb.append('u');
          break;
        case '\r':
        case '\n':
          if (e == '\r' && i < text.length() && text.charAt(i) == '\n') i++;
          while (i < text.length() && isBlank(text.charAt(i))) i++;
          break;
        default:
          sb.append(e);
      }
    }
    return sb.toString();
  }
}

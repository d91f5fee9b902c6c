package com.intellij.persistence.run.extract;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;

/**
 * The lexer of CSV, TSV and INSERT-statement files, written by hand over CsvTokens.
 * <ul>
 *   <li>COMMA, TAB, LPAREN, RPAREN: the single characters; EOL: "\r\n", "\n" or "\r". The file's
 *   separator is the first comma or tab token of the buffer; the other of the two is then a character
 *   of a value, as the editor's parser takes one separator a file;</li>
 *   <li>SPACE: a run of blanks other than tabs and line breaks;</li>
 *   <li>VALUE: a quoted value that starts with ' or ", runs to the same quote not doubled, and may hold
 *   separators and line breaks (without its closing quote it runs to the end); or a run of any other
 *   characters, quotes inside it included.</li>
 * </ul>
 */
public class _CsvLexer implements FlexLexer {
  private CharSequence myBuffer = "";
  private int myEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private int myState;
  private char mySeparator;

  public _CsvLexer() {
  }

  public void yybegin(int state) {
    myState = state;
  }

  public int yystate() {
    return myState;
  }

  public int getTokenStart() {
    return myTokenStart;
  }

  public int getTokenEnd() {
    return myTokenEnd;
  }

  public void reset(CharSequence buf, int start, int end, int initialState) {
    myBuffer = buf;
    myEnd = end;
    myState = initialState;
    mySeparator = 0;
    myTokenEnd = 0;
    IElementType type;
    do type = advance(); while (type != null && type != CsvTokens.COMMA && type != CsvTokens.TAB);
    if (type != null) mySeparator = myBuffer.charAt(myTokenStart);
    myTokenStart = myTokenEnd = start;
  }

  public IElementType advance() {
    myTokenStart = myTokenEnd;
    if (myTokenStart >= myEnd) return null;
    int i = myTokenStart;
    char c = myBuffer.charAt(i);
    IElementType type;
    if (c == ',' && mySeparator != '\t') {
      i++;
      type = CsvTokens.COMMA;
    }
    else if (c == '\t' && mySeparator != ',') {
      i++;
      type = CsvTokens.TAB;
    }
    else if (c == '(') {
      i++;
      type = CsvTokens.LPAREN;
    }
    else if (c == ')') {
      i++;
      type = CsvTokens.RPAREN;
    }
    else if (c == '\r' || c == '\n') {
      i += c == '\r' && i + 1 < myEnd && myBuffer.charAt(i + 1) == '\n' ? 2 : 1;
      type = CsvTokens.EOL;
    }
    else if (isSpace(c)) {
      while (i < myEnd && isSpace(myBuffer.charAt(i))) i++;
      type = CsvTokens.SPACE;
    }
    else if (c == '"' || c == '\'') {
      i = skipQuoted(i, c);
      type = CsvTokens.VALUE;
    }
    else {
      while (i < myEnd && !isDelimiter(myBuffer.charAt(i))) i++;
      type = CsvTokens.VALUE;
    }
    myTokenEnd = i;
    return type;
  }

  private int skipQuoted(int start, char quote) {
    int i = start + 1;
    while (i < myEnd) {
      if (myBuffer.charAt(i) == quote) {
        if (i + 1 < myEnd && myBuffer.charAt(i + 1) == quote) {
          i += 2;
          continue;
        }
        return i + 1;
      }
      i++;
    }
    return myEnd;
  }

  private static boolean isSpace(char c) {
    return c != '\t' && c != '\n' && c != '\r' && Character.isWhitespace(c);
  }

  private boolean isDelimiter(char c) {
    return c == ',' && mySeparator != '\t' || c == '\t' && mySeparator != ',' || c == '(' || c == ')' || c == '\r' || c == '\n' || isSpace(c);
  }
}

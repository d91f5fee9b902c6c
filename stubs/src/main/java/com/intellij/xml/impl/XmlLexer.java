// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import org.jetbrains.annotations.NotNull;

/**
 * Splits XML text into tokens. Between tags: comments, CDATA sections, processing instructions, the
 * DOCTYPE, entity references and runs of character data (a run of blanks alone is whitespace).
 * Inside a tag: names, '=', blanks and quoted values (delimiters and the value between them).
 */
public class XmlLexer extends LexerBase {
  private static final int CONTENT = 0;
  private static final int TAG = 1;
  private static final int VALUE_DOUBLE = 2;
  private static final int VALUE_SINGLE = 3;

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
    switch (myState) {
      case TAG:
        advanceInTag();
        break;
      case VALUE_DOUBLE:
      case VALUE_SINGLE:
        advanceInValue(myState == VALUE_DOUBLE ? '"' : '\'');
        break;
      default:
        advanceInContent();
    }
  }

  private void advanceInContent() {
    int i = myTokenStart;
    char c = myBuffer.charAt(i);
    if (c == '<') {
      // A comment and a CDATA section each come out as one token here, while the platform's lexer
      // splits them into start, characters and end tokens.
      if (startsWith(i, "<!--")) {
        set(XmlTokenType.XML_COMMENT, endAfter("-->", i + 4));
      }
      else if (startsWith(i, "<![CDATA[")) {
        set(XmlTokenType.XML_CDATA, endAfter("]]>", i + 9));
      }
      else if (startsWith(i, "<?")) {
        set(XmlTokenType.XML_PI, endAfter("?>", i + 2));
      }
      else if (startsWith(i, "<!")) {
        set(XmlTokenType.XML_DOCTYPE, doctypeEnd(i + 2));
      }
      else if (startsWith(i, "</")) {
        set(XmlTokenType.XML_END_TAG_START, i + 2);
        myState = TAG;
      }
      else {
        set(XmlTokenType.XML_START_TAG_START, i + 1);
        myState = TAG;
      }
    }
    else if (c == '&') {
      int j = i + 1;
      while (j < myEnd && j - i < 16 && (isNameChar(myBuffer.charAt(j)) || myBuffer.charAt(j) == '#')) j++;
      // Named and numeric references alike give XML_ENTITY_REF_TOKEN in this stub, whereas the
      // platform gives numeric ones their own character-reference token type.
      if (j < myEnd && myBuffer.charAt(j) == ';' && j > i + 1) {
        set(XmlTokenType.XML_ENTITY_REF_TOKEN, j + 1);
      }
      else {
        set(XmlTokenType.XML_DATA_CHARACTERS, i + 1);
      }
    }
    else {
      boolean blank = true;
      while (i < myEnd && myBuffer.charAt(i) != '<' && myBuffer.charAt(i) != '&') {
        if (!Character.isWhitespace(myBuffer.charAt(i))) blank = false;
        i++;
      }
      set(blank ? TokenType.WHITE_SPACE : XmlTokenType.XML_DATA_CHARACTERS, i);
    }
  }

  private void advanceInTag() {
    int i = myTokenStart;
    char c = myBuffer.charAt(i);
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
      set(TokenType.WHITE_SPACE, i);
    }
    else if (c == '>') {
      set(XmlTokenType.XML_TAG_END, i + 1);
      myState = CONTENT;
    }
    else if (c == '/' && startsWith(i, "/>")) {
      set(XmlTokenType.XML_EMPTY_ELEMENT_END, i + 2);
      myState = CONTENT;
    }
    else if (c == '=') {
      set(XmlTokenType.XML_EQ, i + 1);
    }
    else if (c == '"' || c == '\'') {
      set(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, i + 1);
      myState = c == '"' ? VALUE_DOUBLE : VALUE_SINGLE;
    }
    else if (c == '<') {
      // an unclosed tag: the next tag starts here
      myState = CONTENT;
      advanceInContent();
    }
    else if (isNameChar(c)) {
      while (i < myEnd && isNameChar(myBuffer.charAt(i))) i++;
      set(XmlTokenType.XML_NAME, i);
    }
    else {
      set(XmlTokenType.XML_BAD_CHARACTER, i + 1);
    }
  }

  private void advanceInValue(char quote) {
    // An entity reference inside a quoted value is not split out here; the value up to the closing
    // quote is a single token, unlike the platform's lexer.
    int i = myTokenStart;
    if (myBuffer.charAt(i) == quote) {
      set(XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, i + 1);
      myState = TAG;
      return;
    }
    while (i < myEnd && myBuffer.charAt(i) != quote) i++;
    set(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, i);
  }

  private void set(IElementType type, int end) {
    myTokenType = type;
    myTokenEnd = Math.min(end, myEnd);
  }

  private boolean startsWith(int offset, String prefix) {
    if (offset + prefix.length() > myEnd) return false;
    for (int k = 0; k < prefix.length(); k++) {
      if (myBuffer.charAt(offset + k) != prefix.charAt(k)) return false;
    }
    return true;
  }

  /** The offset after the closing text, or the end when it is missing. */
  private int endAfter(String close, int from) {
    for (int i = from; i <= myEnd - close.length(); i++) {
      if (startsWith(i, close)) return i + close.length();
    }
    return myEnd;
  }

  /** The end of a declaration such as DOCTYPE, past its internal subset in brackets. */
  private int doctypeEnd(int from) {
    int depth = 0;
    for (int i = from; i < myEnd; i++) {
      char c = myBuffer.charAt(i);
      if (c == '[') depth++;
      else if (c == ']') depth--;
      else if (c == '>' && depth <= 0) return i + 1;
    }
    return myEnd;
  }

  static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Splits Java text into blanks, comments and other tokens (names and numbers, string and char
 * literals, text blocks, single symbols); the tree itself comes from the JDK's compiler.
 */
public class JavaLexer extends LexerBase {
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
    // Besides blanks and comments, every token gets the one type TOKEN, and each symbol stands
    // alone, so == is two tokens; IntelliJ's Java lexer gives keywords, literals and operators
    // such as == their own types.
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
      set(TokenType.WHITE_SPACE, i);
    }
    else if (c == '/' && i + 1 < myEnd && myBuffer.charAt(i + 1) == '/') {
      while (i < myEnd && myBuffer.charAt(i) != '\n') i++;
      set(JavaElementTypes.COMMENT, i);
    }
    else if (c == '/' && i + 1 < myEnd && myBuffer.charAt(i + 1) == '*') {
      int end = indexOf("*/", i + 2);
      set(JavaElementTypes.COMMENT, end < 0 ? myEnd : end + 2);
    }
    else if (c == '"' && startsWith(i, "\"\"\"")) {
      int end = indexOf("\"\"\"", i + 3);
      set(JavaElementTypes.TOKEN, end < 0 ? myEnd : end + 3);
    }
    else if (c == '"' || c == '\'') {
      i++;
      while (i < myEnd && myBuffer.charAt(i) != c && myBuffer.charAt(i) != '\n') {
        if (myBuffer.charAt(i) == '\\') i++;
        i++;
      }
      set(JavaElementTypes.TOKEN, Math.min(i + 1, myEnd));
    }
    else if (Character.isJavaIdentifierPart(c)) {
      while (i < myEnd && Character.isJavaIdentifierPart(myBuffer.charAt(i))) i++;
      set(JavaElementTypes.TOKEN, i);
    }
    else {
      set(JavaElementTypes.TOKEN, i + 1);
    }
  }

  private void set(IElementType type, int end) {
    myTokenType = type;
    myTokenEnd = end;
  }

  private boolean startsWith(int offset, String prefix) {
    if (offset + prefix.length() > myEnd) return false;
    for (int k = 0; k < prefix.length(); k++) {
      if (myBuffer.charAt(offset + k) != prefix.charAt(k)) return false;
    }
    return true;
  }

  private int indexOf(String text, int from) {
    for (int i = from; i <= myEnd - text.length(); i++) {
      if (startsWith(i, text)) return i;
    }
    return -1;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

import java.io.IOException;

/** What a JFlex-generated lexer offers: {@link #advance()} returns the next token's type, null at the end. */
public interface FlexLexer {
  void yybegin(int state);

  int yystate();

  int getTokenStart();

  int getTokenEnd();

  IElementType advance() throws IOException;

  void reset(CharSequence buf, int start, int end, int initialState);
}

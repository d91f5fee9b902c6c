/*
 * Declares the token types for lexing comma-separated text. Values, commas, tabs, line ends and
 * parentheses get their own element types, while spaces and unrecognized characters reuse the
 * platform's shared whitespace and bad-character types.
 */
package com.intellij.persistence.run.extract;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface CsvTokens {
  static class CsvElementType extends IElementType {
    public CsvElementType(@NotNull @NonNls String debugName) {
      super(debugName, null, false);
    }
  }

  IElementType VALUE = new CsvElementType("VALUE");
  IElementType COMMA = new CsvElementType("COMMA");
  IElementType TAB = new CsvElementType("TAB");
  IElementType SPACE = TokenType.WHITE_SPACE;
  IElementType EOL = new CsvElementType("EOL");
  IElementType LPAREN = new CsvElementType("LPAREN");
  IElementType RPAREN = new CsvElementType("RPAREN");
  IElementType BAD = TokenType.BAD_CHARACTER;

}

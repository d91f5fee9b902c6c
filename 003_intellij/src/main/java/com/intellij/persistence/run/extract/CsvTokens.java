/*
 * Defines the token types for lexing separated-values text: values, commas, tabs, line ends and
 * parentheses. Spaces and bad characters reuse the platform's shared types rather than new ones.
 */
package com.intellij.persistence.run.extract;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface CsvTokens
{
  public static final IElementType VALUE = new CsvElementType( "VALUE" );

  public static final IElementType COMMA = new CsvElementType( "COMMA" );

  public static final IElementType TAB = new CsvElementType( "TAB" );

  public static final IElementType SPACE = TokenType.WHITE_SPACE;

  public static final IElementType EOL = new CsvElementType( "EOL" );

  public static final IElementType LPAREN = new CsvElementType( "LPAREN" );

  public static final IElementType RPAREN = new CsvElementType( "RPAREN" );

  public static final IElementType BAD = TokenType.BAD_CHARACTER;

  class CsvElementType
    extends IElementType
  {
    public CsvElementType( @NotNull @NonNls String debugName )
    {
      // No language is attached, and false keeps these types out of the platform's element-type
      // registry.
      super( debugName, null, false );
    }
  }
}

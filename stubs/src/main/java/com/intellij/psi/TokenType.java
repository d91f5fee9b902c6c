// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

/** The token types that every language shares. */
public interface TokenType {
  IElementType WHITE_SPACE = new IElementType("WHITE_SPACE", null);
  IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", null);
  IElementType ERROR_ELEMENT = new IElementType("ERROR_ELEMENT", null);
  IElementType DUMMY_HOLDER = new IElementType("DUMMY_HOLDER", null);
}

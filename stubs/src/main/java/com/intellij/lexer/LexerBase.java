// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lexer;

/** The base of hand-written lexers. */
public abstract class LexerBase extends Lexer {
}

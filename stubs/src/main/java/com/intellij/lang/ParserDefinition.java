// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

/**
 * How files of a language are read: its lexer, parser, the root node's type, which tokens are
 * whitespace and comments (the parser does not see them), and the elements of nodes and files.
 * Registered per language (extension point lang.parserDefinition).
 */
public interface ParserDefinition {
  @NotNull
  Lexer createLexer(Project project);

  @NotNull
  PsiParser createParser(Project project);

  @NotNull
  IFileElementType getFileNodeType();

  @NotNull
  default TokenSet getWhitespaceTokens() {
    return TokenSet.WHITE_SPACE;
  }

  @NotNull
  TokenSet getCommentTokens();

  @NotNull
  default TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  @NotNull
  PsiElement createElement(ASTNode node);

  @NotNull
  PsiFile createFile(@NotNull FileViewProvider viewProvider);
}

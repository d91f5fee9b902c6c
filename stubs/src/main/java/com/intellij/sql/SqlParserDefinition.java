// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.sql.lexer.SqlLexer;
import com.intellij.sql.psi.SqlTokenTypes;
import com.intellij.sql.psi.impl.SqlFileImpl;
import com.intellij.sql.psi.impl.SqlStatementImpl;
import com.intellij.extapi.psi.ASTWrapperPsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Reads SQL files (of every dialect) into statements: each statement runs from its first token to
 * the next semicolon outside of strings and comments; the semicolons and the blanks and comments
 * between statements lie at the file's level.
 */
public class SqlParserDefinition implements ParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new SqlLexer();
  }

  @NotNull
  @Override
  public PsiParser createParser(Project project) {
    return new PsiParser() {
      @Override
      public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
        PsiBuilder.Marker file = builder.mark();
        while (!builder.eof()) {
          if (builder.getTokenType() == SqlTokenTypes.SEMICOLON) {
            builder.advanceLexer();
            continue;
          }
          PsiBuilder.Marker statement = builder.mark();
          while (!builder.eof() && builder.getTokenType() != SqlTokenTypes.SEMICOLON) {
            builder.advanceLexer();
          }
          statement.done(SqlTokenTypes.STATEMENT);
        }
        file.done(root);
        return builder.getTreeBuilt();
      }
    };
  }

  @NotNull
  @Override
  public IFileElementType getFileNodeType() {
    return SqlTokenTypes.FILE;
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return SqlTokenTypes.COMMENTS;
  }

  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    return SqlTokenTypes.STRINGS;
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    return node.getElementType() == SqlTokenTypes.STATEMENT ? new SqlStatementImpl(node) : new ASTWrapperPsiElement(node);
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new SqlFileImpl(viewProvider);
  }
}

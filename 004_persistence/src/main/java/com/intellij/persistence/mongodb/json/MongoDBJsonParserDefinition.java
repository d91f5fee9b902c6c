/*
 * Connects the MongoDB JSON parts for the platform: a new lexer and parser for each request, the
 * file node type at the root of every tree, and element creation passed to
 * MongoDBJsonElementTypes.Factory. Both comment token types are declared here, so the builder
 * skips them and the parser never sees them. Strings in either quote count as string literals
 * through a set defined in Kotlin.
 */
package com.intellij.persistence.mongodb.json;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonFileImpl;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * How MongoDB JSON files are read (extension point lang.parserDefinition, language MongoDBJSON).
 */
public class MongoDBJsonParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE = new IFileElementType("MONGODB_JSON_FILE", MongoDBJsonLanguage.INSTANCE);
  private static final TokenSet COMMENTS = TokenSet.create(MongoDBJsonElementTypes.LINE_COMMENT, MongoDBJsonElementTypes.BLOCK_COMMENT);

  @NotNull
  public Lexer createLexer(Project project) {
    return new MongoDBJsonLexer();
  }

  @NotNull
  public PsiParser createParser(Project project) {
    return new MongoDBJsonParser();
  }

  @NotNull
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  @NotNull
  public TokenSet getCommentTokens() {
    return COMMENTS;
  }

  @NotNull
  public TokenSet getStringLiteralElements() {
    // STRING_LITERALS is a top-level Kotlin property, which Java reaches as a static getter of
    // MongoDBJsonTokenSetsKt.
    return MongoDBJsonTokenSetsKt.getSTRING_LITERALS();
  }

  @NotNull
  public PsiElement createElement(ASTNode node) {
    return MongoDBJsonElementTypes.Factory.createElement(node);
  }

  @NotNull
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new MongoDBJsonFileImpl(viewProvider);
  }
}

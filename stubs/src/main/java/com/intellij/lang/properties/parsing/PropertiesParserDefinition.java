// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.parsing;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

/** Reads a properties file into a list of properties (key, separator, value). */
public class PropertiesParserDefinition implements ParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new PropertiesLexer();
  }

  @NotNull
  @Override
  public PsiParser createParser(Project project) {
    return new PsiParser() {
      @Override
      public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
        PsiBuilder.Marker file = builder.mark();
        PsiBuilder.Marker list = builder.mark();
        while (!builder.eof()) {
          if (builder.getTokenType() != PropertiesTokenTypes.KEY_CHARACTERS) {
            builder.advanceLexer();
            continue;
          }
          PsiBuilder.Marker property = builder.mark();
          builder.advanceLexer();
          if (builder.getTokenType() == PropertiesTokenTypes.KEY_VALUE_SEPARATOR) builder.advanceLexer();
          if (builder.getTokenType() == PropertiesTokenTypes.VALUE_CHARACTERS) builder.advanceLexer();
          property.done(PropertiesTokenTypes.PROPERTY);
        }
        list.done(PropertiesTokenTypes.PROPERTIES_LIST);
        file.done(root);
        return builder.getTreeBuilt();
      }
    };
  }

  @NotNull
  @Override
  public IFileElementType getFileNodeType() {
    return PropertiesTokenTypes.FILE;
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return PropertiesTokenTypes.COMMENTS;
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    // PROPERTIES_LIST nodes get a plain wrapper element here, whereas the platform gives them a
    // properties-list element of their own.
    return node.getElementType() == PropertiesTokenTypes.PROPERTY ? new PropertyImpl(node) : new ASTWrapperPsiElement(node);
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new PropertiesFileImpl(viewProvider);
  }
}

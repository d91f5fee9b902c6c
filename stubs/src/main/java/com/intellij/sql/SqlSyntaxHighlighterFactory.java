// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.sql.lexer.SqlLexer;
import com.intellij.sql.psi.SqlTokenTypes;

/**
 * Highlights SQL of every dialect: keywords, names, strings, numbers, comments and symbols.
 */
public class SqlSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  @Override
  public SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile) {
    // Project and file are ignored: every SQL file gets the same lexer and colors here, where the
    // platform's SQL support picks them by the file's dialect.
    return new SyntaxHighlighter() {
      @Override
      public Lexer getHighlightingLexer() {
        return new SqlLexer();
      }

      @Override
      public TextAttributesKey[] getTokenHighlights(IElementType type) {
        TextAttributesKey key = null;
        if (type == SqlTokenTypes.KEYWORD) key = DefaultLanguageHighlighterColors.KEYWORD;
        else if (type == SqlTokenTypes.STRING) key = DefaultLanguageHighlighterColors.STRING;
        else if (type == SqlTokenTypes.NUMBER) key = DefaultLanguageHighlighterColors.NUMBER;
        else if (type == SqlTokenTypes.LINE_COMMENT) key = DefaultLanguageHighlighterColors.LINE_COMMENT;
        else if (type == SqlTokenTypes.BLOCK_COMMENT) key = DefaultLanguageHighlighterColors.BLOCK_COMMENT;
        else if (type == SqlTokenTypes.IDENTIFIER || type == SqlTokenTypes.QUOTED_IDENTIFIER) key = DefaultLanguageHighlighterColors.IDENTIFIER;
        else if (type == SqlTokenTypes.SEMICOLON) key = DefaultLanguageHighlighterColors.SEMICOLON;
        else if (type == SqlTokenTypes.COMMA) key = DefaultLanguageHighlighterColors.COMMA;
        else if (type == SqlTokenTypes.DOT) key = DefaultLanguageHighlighterColors.DOT;
        else if (type == SqlTokenTypes.PARENTHESIS) key = DefaultLanguageHighlighterColors.PARENTHESES;
        else if (type == SqlTokenTypes.OPERATION) key = DefaultLanguageHighlighterColors.OPERATION_SIGN;
        return key == null ? TextAttributesKey.EMPTY_ARRAY : new TextAttributesKey[]{key};
      }
    };
  }
}

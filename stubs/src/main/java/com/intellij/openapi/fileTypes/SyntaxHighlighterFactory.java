// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.StdLanguages;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;

/**
 * Makes the highlighter of a language; registered on com.intellij.lang.syntaxHighlighterFactory. A
 * language without one is highlighted as plain text: the whole text is one token without colours.
 */
public abstract class SyntaxHighlighterFactory {
  public static final LanguageExtension<SyntaxHighlighterFactory> LANGUAGE_FACTORY = new LanguageExtension<>("com.intellij.lang.syntaxHighlighterFactory");

  public abstract SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile);

  public static SyntaxHighlighter getSyntaxHighlighter(Language language, Project project, VirtualFile file) {
    SyntaxHighlighterFactory factory = language == null ? null : LANGUAGE_FACTORY.forLanguage(language);
    SyntaxHighlighter highlighter = factory == null ? null : factory.getSyntaxHighlighter(project, file);
    return highlighter != null ? highlighter : new PlainSyntaxHighlighter();
  }

  /**
   * Only a LanguageFileType's language is consulted, and null never comes back; the platform first
   * asks highlighters registered for the file type and may return null.
   */
  public static SyntaxHighlighter getSyntaxHighlighter(FileType fileType, Project project, VirtualFile file) {
    return getSyntaxHighlighter(fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : null, project, file);
  }

  private static class PlainSyntaxHighlighter implements SyntaxHighlighter {
    /**
     * Its own token type, unequal to the platform's plain-text token type.
     */
    private static final IElementType PLAIN_TEXT = new IElementType("PLAIN_TEXT", StdLanguages.TEXT);

    @Override
    public Lexer getHighlightingLexer() {
      return new Lexer() {
        private CharSequence myBuffer = "";
        private int myStart;
        private int myEnd;
        private boolean myDone;

        @Override
        public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
          myBuffer = buffer;
          myStart = startOffset;
          myEnd = endOffset;
          myDone = startOffset >= endOffset;
        }

        @Override
        public int getState() {
          return 0;
        }

        @Override
        public IElementType getTokenType() {
          return myDone ? null : PLAIN_TEXT;
        }

        @Override
        public int getTokenStart() {
          return myDone ? myEnd : myStart;
        }

        @Override
        public int getTokenEnd() {
          return myEnd;
        }

        @Override
        public void advance() {
          myDone = true;
        }

        @Override
        public CharSequence getBufferSequence() {
          return myBuffer;
        }

        @Override
        public int getBufferEnd() {
          return myEnd;
        }
      };
    }

    @Override
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
      return new TextAttributesKey[0];
    }
  }
}

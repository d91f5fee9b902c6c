// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.ex.util;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

/** Colours text by the tokens of a syntax highlighter's lexer, with the attributes the scheme gives their keys. */
public class LexerEditorHighlighter implements EditorHighlighter {
  private final SyntaxHighlighter myHighlighter;
  private EditorColorsScheme myScheme;
  private final List<int[]> myTokenRanges = new ArrayList<>();
  private final List<IElementType> myTokenTypes = new ArrayList<>();

  public LexerEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) {
    myHighlighter = highlighter;
    myScheme = scheme;
  }

  public SyntaxHighlighter getSyntaxHighlighter() {
    return myHighlighter;
  }

  @Override
  public synchronized void setText(CharSequence text) {
    // Lexes the whole text again on each call; unlike the platform's highlighter, this one does
    // not listen to the document, so its tokens change only through this method.
    myTokenRanges.clear();
    myTokenTypes.clear();
    Lexer lexer = myHighlighter.getHighlightingLexer();
    lexer.start(text);
    int guard = 0;
    while (lexer.getTokenType() != null && guard++ <= text.length() + 1) {
      myTokenRanges.add(new int[]{lexer.getTokenStart(), lexer.getTokenEnd()});
      myTokenTypes.add(lexer.getTokenType());
      lexer.advance();
    }
  }

  @Override
  public void setColorScheme(EditorColorsScheme scheme) {
    myScheme = scheme;
  }

  /** The attributes of a token type: its keys' attributes merged, the first key under the later ones. */
  public TextAttributes getAttributes(IElementType type) {
    // Null when no key has attributes; the platform's highlighter starts from empty attributes, so
    // it never gives null here.
    TextAttributes result = null;
    for (TextAttributesKey key : myHighlighter.getTokenHighlights(type)) {
      TextAttributes attributes = myScheme.getAttributes(key);
      if (attributes != null) result = TextAttributes.merge(result, attributes);
    }
    return result;
  }

  @Override
  public synchronized HighlighterIterator createIterator(int startOffset) {
    List<int[]> ranges = new ArrayList<>(myTokenRanges);
    List<IElementType> types = new ArrayList<>(myTokenTypes);
    int index = 0;
    while (index < ranges.size() && ranges.get(index)[1] <= startOffset) index++;
    int first = index;
    return new HighlighterIterator() {
      int i = first;

      @Override
      public TextAttributes getTextAttributes() {
        return getAttributes(types.get(i));
      }

      @Override
      public int getStart() {
        return ranges.get(i)[0];
      }

      @Override
      public int getEnd() {
        return ranges.get(i)[1];
      }

      @Override
      public IElementType getTokenType() {
        return types.get(i);
      }

      @Override
      public void advance() {
        i++;
      }

      @Override
      public boolean atEnd() {
        return i >= ranges.size();
      }
    };
  }
}

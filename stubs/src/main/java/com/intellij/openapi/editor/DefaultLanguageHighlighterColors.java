// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/** The base kinds of text that languages' highlighters fall back on, with their default colours. */
public interface DefaultLanguageHighlighterColors {
  /**
   * Each key is made here with a fixed colour and font style; the platform's keys carry no look of
   * their own and take it from the colour scheme or from a fallback key.
   */
  TextAttributesKey TEMPLATE_LANGUAGE_COLOR = key("DEFAULT_TEMPLATE_LANGUAGE_COLOR", null, Font.PLAIN);
  TextAttributesKey IDENTIFIER = key("DEFAULT_IDENTIFIER", null, Font.PLAIN);
  TextAttributesKey NUMBER = key("DEFAULT_NUMBER", new Color(0x00, 0x00, 0xFF), Font.PLAIN);
  TextAttributesKey KEYWORD = key("DEFAULT_KEYWORD", new Color(0x00, 0x00, 0x80), Font.BOLD);
  TextAttributesKey STRING = key("DEFAULT_STRING", new Color(0x00, 0x80, 0x00), Font.BOLD);
  TextAttributesKey BLOCK_COMMENT = key("DEFAULT_BLOCK_COMMENT", new Color(0x80, 0x80, 0x80), Font.ITALIC);
  TextAttributesKey LINE_COMMENT = key("DEFAULT_LINE_COMMENT", new Color(0x80, 0x80, 0x80), Font.ITALIC);
  TextAttributesKey DOC_COMMENT = key("DEFAULT_DOC_COMMENT", new Color(0x62, 0x97, 0x55), Font.ITALIC);
  TextAttributesKey OPERATION_SIGN = key("DEFAULT_OPERATION_SIGN", null, Font.PLAIN);
  TextAttributesKey BRACES = key("DEFAULT_BRACES", null, Font.PLAIN);
  TextAttributesKey DOT = key("DEFAULT_DOT", null, Font.PLAIN);
  TextAttributesKey SEMICOLON = key("DEFAULT_SEMICOLON", new Color(0x00, 0x00, 0x80), Font.BOLD);
  TextAttributesKey COMMA = key("DEFAULT_COMMA", new Color(0x00, 0x00, 0x80), Font.BOLD);
  TextAttributesKey PARENTHESES = key("DEFAULT_PARENTHS", null, Font.PLAIN);
  TextAttributesKey BRACKETS = key("DEFAULT_BRACKETS", null, Font.PLAIN);
  TextAttributesKey LABEL = key("DEFAULT_LABEL", null, Font.PLAIN);
  TextAttributesKey CONSTANT = key("DEFAULT_CONSTANT", new Color(0x66, 0x0E, 0x7A), Font.BOLD | Font.ITALIC);
  TextAttributesKey LOCAL_VARIABLE = key("DEFAULT_LOCAL_VARIABLE", null, Font.PLAIN);
  TextAttributesKey INSTANCE_FIELD = key("DEFAULT_INSTANCE_FIELD", new Color(0x66, 0x0E, 0x7A), Font.BOLD);
  TextAttributesKey FUNCTION_DECLARATION = key("DEFAULT_FUNCTION_DECLARATION", null, Font.PLAIN);
  TextAttributesKey FUNCTION_CALL = key("DEFAULT_FUNCTION_CALL", null, Font.PLAIN);
  TextAttributesKey METADATA = key("DEFAULT_METADATA", new Color(0x80, 0x80, 0x00), Font.PLAIN);
  TextAttributesKey VALID_STRING_ESCAPE = key("DEFAULT_VALID_STRING_ESCAPE", new Color(0x00, 0x00, 0x80), Font.BOLD);
  TextAttributesKey INVALID_STRING_ESCAPE = key("DEFAULT_INVALID_STRING_ESCAPE", Color.RED, Font.PLAIN);
  TextAttributesKey PREDEFINED_SYMBOL = key("DEFAULT_PREDEFINED_SYMBOL", null, Font.ITALIC);
  TextAttributesKey MARKUP_TAG = key("DEFAULT_TAG", new Color(0x00, 0x00, 0x80), Font.PLAIN);
  TextAttributesKey MARKUP_ATTRIBUTE = key("DEFAULT_ATTRIBUTE", new Color(0x00, 0x00, 0xFF), Font.BOLD);
  TextAttributesKey MARKUP_ENTITY = key("DEFAULT_ENTITY", new Color(0x00, 0x00, 0xFF), Font.PLAIN);

  private static TextAttributesKey key(String name, Color foreground, int fontType) {
    return TextAttributesKey.createTextAttributesKey(name, new TextAttributes(foreground, null, null, null, fontType));
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * A scheme: attributes set on it, else a key's default attributes, else its fallback key's; colours
 * set on it, else a key's default colour. The font is the monospaced one.
 */
public class EditorColorsSchemeImpl implements EditorColorsScheme {
  private final String myName;
  private Map<TextAttributesKey, TextAttributes> myAttributes = new HashMap<>();
  private Map<ColorKey, Color> myColors = new HashMap<>();
  private String myFontName = Font.MONOSPACED;
  private int myFontSize = 13;

  public EditorColorsSchemeImpl(String name) {
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public TextAttributes getAttributes(TextAttributesKey key) {
    for (TextAttributesKey k = key; k != null; k = k.getFallbackAttributeKey()) {
      TextAttributes attributes = myAttributes.get(k);
      if (attributes == null) attributes = k.getDefaultAttributes();
      if (attributes != null) return attributes;
    }
    return null;
  }

  @Override
  public void setAttributes(TextAttributesKey key, TextAttributes attributes) {
    myAttributes.put(key, attributes);
  }

  @Override
  public Color getColor(ColorKey key) {
    Color color = myColors.get(key);
    return color != null ? color : key == null ? null : key.getDefaultColor();
  }

  @Override
  public void setColor(ColorKey key, Color color) {
    myColors.put(key, color);
  }

  @Override
  public Color getDefaultBackground() {
    // Always white, whatever attributes the scheme holds; the platform's scheme takes its default
    // background from the attributes of plain text, and gives white only when they set none.
    return Color.WHITE;
  }

  @Override
  public Color getDefaultForeground() {
    // Always black, likewise, where the platform's scheme reads the foreground of plain text.
    return Color.BLACK;
  }

  @Override
  public Font getFont(EditorFontType fontType) {
    return new Font(myFontName, fontType.getJavaStyle(), myFontSize);
  }

  @Override
  public String getEditorFontName() {
    return myFontName;
  }

  @Override
  public int getEditorFontSize() {
    return myFontSize;
  }

  @Override
  public void setEditorFontSize(int fontSize) {
    myFontSize = fontSize;
  }

  @Override
  public EditorColorsScheme clone() {
    try {
      EditorColorsSchemeImpl result = (EditorColorsSchemeImpl)super.clone();
      result.myAttributes = new HashMap<>(myAttributes);
      result.myColors = new HashMap<>(myColors);
      return result;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return "EditorColorsScheme " + myName;
  }
}

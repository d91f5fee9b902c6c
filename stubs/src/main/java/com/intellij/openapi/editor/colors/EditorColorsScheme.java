// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/** The colours and font of editors. */
public interface EditorColorsScheme extends Cloneable {
  String getName();

  TextAttributes getAttributes(TextAttributesKey key);

  void setAttributes(TextAttributesKey key, TextAttributes attributes);

  Color getColor(ColorKey key);

  void setColor(ColorKey key, Color color);

  Color getDefaultBackground();

  Color getDefaultForeground();

  Font getFont(EditorFontType fontType);

  String getEditorFontName();

  int getEditorFontSize();

  void setEditorFontSize(int fontSize);

  EditorColorsScheme clone();
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/** A scheme that hands every call on to another. */
public class DelegateColorScheme implements EditorColorsScheme {
  private EditorColorsScheme myDelegate;

  public DelegateColorScheme(EditorColorsScheme delegate) {
    myDelegate = delegate;
  }

  public EditorColorsScheme getDelegate() {
    return myDelegate;
  }

  public void setDelegate(EditorColorsScheme delegate) {
    myDelegate = delegate;
  }

  @Override
  public String getName() {
    return myDelegate.getName();
  }

  @Override
  public TextAttributes getAttributes(TextAttributesKey key) {
    return myDelegate.getAttributes(key);
  }

  @Override
  public void setAttributes(TextAttributesKey key, TextAttributes attributes) {
    myDelegate.setAttributes(key, attributes);
  }

  @Override
  public Color getColor(ColorKey key) {
    return myDelegate.getColor(key);
  }

  @Override
  public void setColor(ColorKey key, Color color) {
    myDelegate.setColor(key, color);
  }

  @Override
  public Color getDefaultBackground() {
    return myDelegate.getDefaultBackground();
  }

  @Override
  public Color getDefaultForeground() {
    return myDelegate.getDefaultForeground();
  }

  @Override
  public Font getFont(EditorFontType fontType) {
    return myDelegate.getFont(fontType);
  }

  @Override
  public String getEditorFontName() {
    return myDelegate.getEditorFontName();
  }

  @Override
  public int getEditorFontSize() {
    return myDelegate.getEditorFontSize();
  }

  @Override
  public void setEditorFontSize(int fontSize) {
    myDelegate.setEditorFontSize(fontSize);
  }

  @Override
  public EditorColorsScheme clone() {
    return new DelegateColorScheme(myDelegate.clone());
  }
}

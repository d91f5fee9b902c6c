// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

/** Colours and font style of a piece of text: foreground, background, an effect and its colour. */
public class TextAttributes implements Cloneable {
  public static final TextAttributes ERASE_MARKER = new TextAttributes();

  private Color myForegroundColor;
  private Color myBackgroundColor;
  private Color myEffectColor;
  private EffectType myEffectType;
  private int myFontType;
  private Color myErrorStripeColor;

  public TextAttributes() {
  }

  public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, EffectType effectType, int fontType) {
    myForegroundColor = foregroundColor;
    myBackgroundColor = backgroundColor;
    myEffectColor = effectColor;
    myEffectType = effectType;
    myFontType = fontType;
  }

  public Color getForegroundColor() {
    return myForegroundColor;
  }

  public void setForegroundColor(Color color) {
    myForegroundColor = color;
  }

  public Color getBackgroundColor() {
    return myBackgroundColor;
  }

  public void setBackgroundColor(Color color) {
    myBackgroundColor = color;
  }

  public Color getEffectColor() {
    return myEffectColor;
  }

  public void setEffectColor(Color color) {
    myEffectColor = color;
  }

  public EffectType getEffectType() {
    return myEffectType;
  }

  public void setEffectType(EffectType effectType) {
    myEffectType = effectType;
  }

  /** {@link Font#PLAIN}, {@link Font#BOLD}, {@link Font#ITALIC} or BOLD|ITALIC. */
  public int getFontType() {
    return myFontType;
  }

  public void setFontType(int fontType) {
    myFontType = fontType;
  }

  public Color getErrorStripeColor() {
    return myErrorStripeColor;
  }

  public void setErrorStripeColor(Color color) {
    myErrorStripeColor = color;
  }

  public boolean isEmpty() {
    return myForegroundColor == null && myBackgroundColor == null && myEffectColor == null && myFontType == Font.PLAIN;
  }

  /** The attributes of {@code under} with those that {@code above} sets put over them. */
  public static TextAttributes merge(TextAttributes under, TextAttributes above) {
    if (under == null) return above;
    if (above == null) return under;
    TextAttributes result = under.clone();
    if (above.myForegroundColor != null) result.myForegroundColor = above.myForegroundColor;
    if (above.myBackgroundColor != null) result.myBackgroundColor = above.myBackgroundColor;
    if (above.myEffectColor != null) {
      result.myEffectColor = above.myEffectColor;
      result.myEffectType = above.myEffectType;
    }
    if (above.myFontType != Font.PLAIN) result.myFontType = above.myFontType;
    return result;
  }

  @Override
  public TextAttributes clone() {
    try {
      return (TextAttributes)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Equality and the hash leave out the error stripe colour here, while the platform's
   * TextAttributes compares it together with the other attributes.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TextAttributes)) return false;
    TextAttributes t = (TextAttributes)o;
    return Objects.equals(myForegroundColor, t.myForegroundColor) && Objects.equals(myBackgroundColor, t.myBackgroundColor) &&
           Objects.equals(myEffectColor, t.myEffectColor) && myEffectType == t.myEffectType && myFontType == t.myFontType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myForegroundColor, myBackgroundColor, myEffectColor, myEffectType, myFontType);
  }

  @Override
  public String toString() {
    return "TextAttributes[fg=" + myForegroundColor + ", bg=" + myBackgroundColor + ", effect=" + myEffectType + " " + myEffectColor + ", font=" + myFontType + "]";
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

/** Style and colours of a piece of text in a {@link SimpleColoredComponent}. */
public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = Font.PLAIN;
  public static final int STYLE_BOLD = Font.BOLD;
  public static final int STYLE_ITALIC = Font.ITALIC;
  public static final int FONT_MASK = STYLE_PLAIN | STYLE_BOLD | STYLE_ITALIC;
  public static final int STYLE_STRIKEOUT = STYLE_ITALIC << 1;
  public static final int STYLE_WAVED = STYLE_STRIKEOUT << 1;
  public static final int STYLE_UNDERLINE = STYLE_WAVED << 1;
  public static final int STYLE_BOLD_DOTTED_LINE = STYLE_UNDERLINE << 1;
  public static final int STYLE_SEARCH_MATCH = STYLE_BOLD_DOTTED_LINE << 1;
  public static final int STYLE_SMALLER = STYLE_SEARCH_MATCH << 1;
  public static final int STYLE_OPAQUE = STYLE_SMALLER << 1;
  public static final int STYLE_CLICKABLE = STYLE_OPAQUE << 1;

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  public static final SimpleTextAttributes REGULAR_ITALIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, null);
  /**
   * These presets use fixed AWT colours. IntelliJ's presets take their colours from the theme, so
   * they differ, for example under a dark theme.
   */
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.RED);
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes GRAYED_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, Color.GRAY);
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes GRAY_ITALIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, Color.GRAY);
  public static final SimpleTextAttributes SYNTHETIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.BLUE);
  public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(STYLE_UNDERLINE | STYLE_CLICKABLE, new Color(0x2675bf));
  public static final SimpleTextAttributes EXCLUDED_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, Color.GRAY);

  private final Color myBgColor;
  private final Color myFgColor;
  private final Color myWaveColor;
  private final int myStyle;

  public SimpleTextAttributes(int style, Color fgColor) {
    this(null, fgColor, null, style);
  }

  public SimpleTextAttributes(int style, Color fgColor, Color waveColor) {
    this(null, fgColor, waveColor, style);
  }

  /**
   * Any style bits are accepted here. IntelliJ's class throws IllegalArgumentException for a style
   * with bits outside its known constants.
   */
  public SimpleTextAttributes(Color bgColor, Color fgColor, Color waveColor, int style) {
    myBgColor = bgColor;
    myFgColor = fgColor;
    myWaveColor = waveColor;
    myStyle = style;
  }

  public Color getFgColor() { return myFgColor; }
  public Color getBgColor() { return myBgColor; }
  public Color getWaveColor() { return myWaveColor; }
  public int getStyle() { return myStyle; }

  /** The java.awt.Font style (plain, bold, italic). */
  public int getFontStyle() { return myStyle & FONT_MASK; }

  public boolean isWaved() { return (myStyle & STYLE_WAVED) != 0; }
  public boolean isUnderline() { return (myStyle & STYLE_UNDERLINE) != 0; }
  public boolean isStrikeout() { return (myStyle & STYLE_STRIKEOUT) != 0; }
  public boolean isOpaque() { return (myStyle & STYLE_OPAQUE) != 0; }
  public boolean isLink() { return (myStyle & STYLE_CLICKABLE) != 0; }
  public boolean isSearchMatch() { return (myStyle & STYLE_SEARCH_MATCH) != 0; }

  public SimpleTextAttributes derive(int style, Color fg, Color bg, Color wave) {
    return new SimpleTextAttributes(bg != null ? bg : myBgColor, fg != null ? fg : myFgColor, wave != null ? wave : myWaveColor,
                                    style == -1 ? myStyle : style);
  }

  public static SimpleTextAttributes merge(SimpleTextAttributes weak, SimpleTextAttributes strong) {
    return new SimpleTextAttributes(strong.myBgColor != null ? strong.myBgColor : weak.myBgColor,
                                    strong.myFgColor != null ? strong.myFgColor : weak.myFgColor,
                                    strong.myWaveColor != null ? strong.myWaveColor : weak.myWaveColor,
                                    strong.myStyle | weak.myStyle);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SimpleTextAttributes)) return false;
    SimpleTextAttributes that = (SimpleTextAttributes)o;
    return myStyle == that.myStyle && Objects.equals(myBgColor, that.myBgColor) && Objects.equals(myFgColor, that.myFgColor) &&
           Objects.equals(myWaveColor, that.myWaveColor);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myBgColor, myFgColor, myWaveColor, myStyle);
  }
}

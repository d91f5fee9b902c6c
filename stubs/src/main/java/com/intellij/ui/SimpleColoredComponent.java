// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/** A label made of text fragments, each with its own {@link SimpleTextAttributes}, after an optional icon. */
public class SimpleColoredComponent extends JComponent {
  private final List<String> myFragments = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();
  private final List<Object> myTags = new ArrayList<>();
  private int myMainTextLastIndex = -1;
  private Icon myIcon;
  private int myIconTextGap = 2;
  private Insets myIpad = new Insets(1, 2, 1, 2);
  private boolean myPaintFocusBorder;
  private boolean myTransparentIconBackground;

  public SimpleColoredComponent() {
    setOpaque(true);
    setFont(UIManager.getFont("Label.font"));
  }

  public final void append(String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public void append(String fragment, SimpleTextAttributes attributes) {
    append(fragment, attributes, myMainTextLastIndex < 0);
  }

  public void append(String fragment, SimpleTextAttributes attributes, boolean isMainText) {
    synchronized (myFragments) {
      myFragments.add(fragment == null ? "" : fragment);
      myAttributes.add(attributes == null ? SimpleTextAttributes.REGULAR_ATTRIBUTES : attributes);
      myTags.add(null);
      if (isMainText) myMainTextLastIndex = myFragments.size() - 1;
    }
    revalidate();
    repaint();
  }

  public void append(String fragment, SimpleTextAttributes attributes, Object tag) {
    append(fragment, attributes);
    synchronized (myFragments) {
      myTags.set(myTags.size() - 1, tag);
    }
  }

  public void clear() {
    synchronized (myFragments) {
      myFragments.clear();
      myAttributes.clear();
      myTags.clear();
      myMainTextLastIndex = -1;
    }
    myIcon = null;
    revalidate();
    repaint();
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
    revalidate();
    repaint();
  }

  public int getIconTextGap() {
    return myIconTextGap;
  }

  /**
   * Negative gaps are accepted here. IntelliJ's component throws IllegalArgumentException for
   * them.
   */
  public void setIconTextGap(int gap) {
    myIconTextGap = gap;
  }

  public Insets getIpad() {
    return myIpad;
  }

  public void setIpad(Insets ipad) {
    myIpad = ipad;
  }

  public void setPaintFocusBorder(boolean paintFocusBorder) {
    myPaintFocusBorder = paintFocusBorder;
  }

  /**
   * This stub has an empty body. The focus border below always spans the whole component, while
   * IntelliJ's component uses this flag to decide whether the border includes the icon.
   */
  public void setFocusBorderAroundIcon(boolean focusBorderAroundIcon) {
  }

  /**
   * The flag is stored but never read when painting, unlike IntelliJ's component, where it changes
   * how the icon's background is painted.
   */
  public void setTransparentIconBackground(boolean transparent) {
    myTransparentIconBackground = transparent;
  }

  /** The fragments' text; with mainOnly, only the fragments up to the last main-text one. */
  public CharSequence getCharSequence(boolean mainOnly) {
    StringBuilder sb = new StringBuilder();
    synchronized (myFragments) {
      int last = mainOnly && myMainTextLastIndex >= 0 ? myMainTextLastIndex : myFragments.size() - 1;
      for (int i = 0; i <= last; i++) sb.append(myFragments.get(i));
    }
    return sb;
  }

  public int getFragmentCount() {
    synchronized (myFragments) {
      return myFragments.size();
    }
  }

  public String getFragment(int index) {
    synchronized (myFragments) {
      return myFragments.get(index);
    }
  }

  public SimpleTextAttributes getFragmentAttributes(int index) {
    synchronized (myFragments) {
      return myAttributes.get(index);
    }
  }

  public Object getFragmentTag(int index) {
    synchronized (myFragments) {
      return myTags.get(index);
    }
  }

  /** Replaces the fragments (used to split them for search highlighting). */
  void setFragments(List<String> fragments, List<SimpleTextAttributes> attributes, int mainTextLastIndex) {
    synchronized (myFragments) {
      myFragments.clear();
      myFragments.addAll(fragments);
      myAttributes.clear();
      myAttributes.addAll(attributes);
      myTags.clear();
      for (int i = 0; i < fragments.size(); i++) myTags.add(null);
      myMainTextLastIndex = mainTextLastIndex;
    }
    repaint();
  }

  int getMainTextLastIndex() {
    return myMainTextLastIndex;
  }

  private Font fontFor(SimpleTextAttributes attributes) {
    Font font = getFont() != null ? getFont() : new Font(Font.DIALOG, Font.PLAIN, 12);
    // Only the bold and italic bits reach the font. STYLE_SMALLER and STYLE_BOLD_DOTTED_LINE have
    // no effect in this stub, though IntelliJ's component draws smaller text and the dotted line
    // for them.
    return font.getStyle() == attributes.getFontStyle() ? font : font.deriveFont(attributes.getFontStyle());
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    int width = myIpad.left + myIpad.right;
    int height = 0;
    if (myIcon != null) {
      width += myIcon.getIconWidth() + myIconTextGap;
      height = myIcon.getIconHeight();
    }
    synchronized (myFragments) {
      for (int i = 0; i < myFragments.size(); i++) {
        FontMetrics metrics = getFontMetrics(fontFor(myAttributes.get(i)));
        width += metrics.stringWidth(myFragments.get(i));
        height = Math.max(height, metrics.getHeight());
      }
      if (myFragments.isEmpty()) height = Math.max(height, getFontMetrics(fontFor(SimpleTextAttributes.REGULAR_ATTRIBUTES)).getHeight());
    }
    Insets insets = getInsets();
    return new Dimension(width + insets.left + insets.right, height + myIpad.top + myIpad.bottom + insets.top + insets.bottom);
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  @Override
  protected void paintComponent(Graphics g) {
    Insets insets = getInsets();
    if (isOpaque() && getBackground() != null) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    int x = insets.left + myIpad.left;
    if (myIcon != null) {
      int iconY = (getHeight() - myIcon.getIconHeight()) / 2;
      myIcon.paintIcon(this, g, x, iconY);
      x += myIcon.getIconWidth() + myIconTextGap;
    }
    if (g instanceof Graphics2D) {
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    List<String> fragments;
    List<SimpleTextAttributes> attributes;
    synchronized (myFragments) {
      fragments = new ArrayList<>(myFragments);
      attributes = new ArrayList<>(myAttributes);
    }
    for (int i = 0; i < fragments.size(); i++) {
      SimpleTextAttributes a = attributes.get(i);
      Font font = fontFor(a);
      g.setFont(font);
      FontMetrics metrics = g.getFontMetrics(font);
      String text = fragments.get(i);
      int w = metrics.stringWidth(text);
      int baseline = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
      if (a.getBgColor() != null && (a.isOpaque() || a.isSearchMatch())) {
        g.setColor(a.getBgColor());
        g.fillRect(x, 0, w, getHeight());
      }
      else if (a.isSearchMatch()) {
        g.setColor(new Color(0xffff66));
        g.fillRect(x, baseline - metrics.getAscent(), w, metrics.getHeight());
      }
      Color fg = a.getFgColor() != null ? a.getFgColor() : getForeground();
      g.setColor(fg != null ? fg : Color.BLACK);
      g.drawString(text, x, baseline);
      if (a.isUnderline()) g.drawLine(x, baseline + 1, x + w, baseline + 1);
      if (a.isStrikeout()) g.drawLine(x, baseline - metrics.getAscent() / 3, x + w, baseline - metrics.getAscent() / 3);
      if (a.isWaved()) {
        g.setColor(a.getWaveColor() != null ? a.getWaveColor() : Color.RED);
        for (int wx = x; wx < x + w; wx += 4) {
          g.drawLine(wx, baseline + 2, wx + 2, baseline + 1);
          g.drawLine(wx + 2, baseline + 1, wx + 4, baseline + 2);
        }
      }
      x += w;
    }
    if (myPaintFocusBorder && hasFocus()) {
      g.setColor(UIManager.getColor("Tree.selectionBorderColor") != null ? UIManager.getColor("Tree.selectionBorderColor") : Color.GRAY);
      g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }
  }

  @Override
  public String toString() {
    return getCharSequence(false).toString();
  }
}

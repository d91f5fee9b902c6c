// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Color;

/** How an item shows: icon, item text, tail text (after it, maybe grey) and type text (at the right). */
public class LookupElementPresentation {
  private Icon myIcon;
  private String myItemText;
  private String myTailText;
  private boolean myTailGrayed;
  private Color myTailForeground;
  private String myTypeText;
  private boolean myItemTextBold;

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  @Nullable
  public String getItemText() {
    return myItemText;
  }

  public void setItemText(@Nullable String text) {
    myItemText = text;
  }

  @Nullable
  public String getTailText() {
    return myTailText;
  }

  public void setTailText(@Nullable String text) {
    setTailText(text, false);
  }

  public void setTailText(@Nullable String text, boolean grayed) {
    myTailText = text;
    myTailGrayed = grayed;
    myTailForeground = null;
  }

  public void setTailText(@Nullable String text, @Nullable Color foreground) {
    myTailText = text;
    myTailGrayed = false;
    myTailForeground = foreground;
  }

  /**
   * Here the whole tail has one grey flag, set when any appended part is grey and no colour is
   * set; the platform keeps each appended fragment with its own greyness.
   */
  public void appendTailText(@Nullable String text, boolean grayed) {
    if (text == null) return;
    myTailText = myTailText == null ? text : myTailText + text;
    if (grayed && myTailForeground == null) myTailGrayed = true;
  }

  public boolean isTailGrayed() {
    return myTailGrayed;
  }

  @Nullable
  public Color getTailForeground() {
    return myTailForeground;
  }

  @Nullable
  public String getTypeText() {
    return myTypeText;
  }

  public void setTypeText(@Nullable String text) {
    myTypeText = text;
  }

  public boolean isItemTextBold() {
    return myItemTextBold;
  }

  public void setItemTextBold(boolean bold) {
    myItemTextBold = bold;
  }

  @Override
  public String toString() {
    return (myItemText == null ? "" : myItemText) + (myTailText == null ? "" : myTailText) + (myTypeText == null ? "" : " " + myTypeText);
  }
}

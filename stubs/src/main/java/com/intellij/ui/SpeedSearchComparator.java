// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

/** Decides whether an item's text matches what the user typed: ignoring case, anywhere or from the start. */
public class SpeedSearchComparator {
  private final boolean myShouldMatchFromTheBeginning;

  public SpeedSearchComparator() {
    this(true);
  }

  public SpeedSearchComparator(boolean shouldMatchFromTheBeginning) {
    myShouldMatchFromTheBeginning = shouldMatchFromTheBeginning;
  }

  /** The start of the match in the text, or -1. */
  public int matchingIndex(String pattern, String text) {
    if (pattern == null || text == null) return -1;
    String p = pattern.toLowerCase();
    String t = text.toLowerCase();
    if (myShouldMatchFromTheBeginning) return t.startsWith(p) ? 0 : -1;
    return t.indexOf(p);
  }

  public boolean matchingFragment(String pattern, String text) {
    return matchingIndex(pattern, text) >= 0;
  }

  public boolean matches(String pattern, String text) {
    return matchingIndex(pattern, text) >= 0;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.speedSearch;

import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SpeedSearchHighlighter;

import javax.swing.JComponent;

public class SpeedSearchUtil {
  /** Marks the part of the renderer's text that the component's typed search matches. */
  public static void applySpeedSearchHighlighting(JComponent speedSearchEnabledComponent, SimpleColoredComponent coloredComponent,
                                                  boolean mainTextOnly, boolean selected) {
    SpeedSearchSupply supply = SpeedSearchSupply.getSupply(speedSearchEnabledComponent);
    if (supply == null || !supply.isPopupActive()) return;
    String pattern = supply.getEnteredPrefix();
    if (pattern == null || pattern.isEmpty()) return;
    String text = coloredComponent.getCharSequence(mainTextOnly).toString();
    int start = supply.getComparator().matchingIndex(pattern, text);
    if (start < 0) return;
    SpeedSearchHighlighter.highlight(coloredComponent, start, start + pattern.length(),
                                     new SimpleTextAttributes(null, null, null, SimpleTextAttributes.STYLE_SEARCH_MATCH));
  }
}

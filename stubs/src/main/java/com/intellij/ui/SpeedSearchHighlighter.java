// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

/** Splits a coloured component's fragments so that a range of its text gets extra attributes. */
public final class SpeedSearchHighlighter {
  private SpeedSearchHighlighter() {
  }

  public static void highlight(SimpleColoredComponent component, int start, int end, SimpleTextAttributes extra) {
    List<String> fragments = new ArrayList<>();
    List<SimpleTextAttributes> attributes = new ArrayList<>();
    int offset = 0;
    int mainLast = component.getMainTextLastIndex();
    int newMainLast = -1;
    for (int i = 0; i < component.getFragmentCount(); i++) {
      String text = component.getFragment(i);
      SimpleTextAttributes a = component.getFragmentAttributes(i);
      int from = offset;
      int to = offset + text.length();
      int s = Math.max(start, from);
      int e = Math.min(end, to);
      if (s < e) {
        if (s > from) { fragments.add(text.substring(0, s - from)); attributes.add(a); }
        fragments.add(text.substring(s - from, e - from));
        attributes.add(SimpleTextAttributes.merge(a, extra));
        if (e < to) { fragments.add(text.substring(e - from)); attributes.add(a); }
      }
      else {
        fragments.add(text);
        attributes.add(a);
      }
      if (i == mainLast) newMainLast = fragments.size() - 1;
      offset = to;
    }
    component.setFragments(fragments, attributes, newMainLast);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.text;

import com.intellij.openapi.util.TextRange;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlaceholderTextRanges {
  /** The ranges of the placeholder names between each prefix and the suffix that closes it, as in "\${name}". */
  public static Set<TextRange> getPlaceholderRanges(String s, String prefix, String suffix) {
    Set<TextRange> ranges = new LinkedHashSet<>();
    int current = s.indexOf(prefix);
    while (current >= 0) {
      int start = current + prefix.length();
      int end = s.indexOf(suffix, start);
      if (end < 0) break;
      int nested = s.indexOf(prefix, start);
      if (nested >= 0 && nested < end) {
        current = nested;
        continue;
      }
      if (end > start) ranges.add(new TextRange(start, end));
      current = s.indexOf(prefix, end + suffix.length());
    }
    return ranges;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

/** Decides which items fit what was typed before the caret: an item fits when one of its strings starts with it (any case). */
public class PrefixMatcher {
  private final String myPrefix;

  public PrefixMatcher(@NotNull String prefix) {
    myPrefix = prefix;
  }

  @NotNull
  public String getPrefix() {
    return myPrefix;
  }

  public boolean prefixMatches(@NotNull String name) {
    return name.regionMatches(true, 0, myPrefix, 0, myPrefix.length());
  }

  public boolean prefixMatches(@NotNull LookupElement element) {
    for (String s : element.getAllLookupStrings()) {
      if (prefixMatches(s)) return true;
    }
    return false;
  }

  @NotNull
  public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
    return new PrefixMatcher(prefix);
  }
}

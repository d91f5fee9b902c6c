// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** Collects the items that fit the prefix; a contributor may stop the others. */
public class CompletionResultSet {
  private final PrefixMatcher myPrefixMatcher;
  private final List<LookupElement> myItems;
  private final boolean[] myStopped;

  public CompletionResultSet(@NotNull PrefixMatcher prefixMatcher, @NotNull List<LookupElement> items) {
    this(prefixMatcher, items, new boolean[1]);
  }

  private CompletionResultSet(PrefixMatcher prefixMatcher, List<LookupElement> items, boolean[] stopped) {
    myPrefixMatcher = prefixMatcher;
    myItems = items;
    myStopped = stopped;
  }

  public void addElement(@NotNull LookupElement element) {
    if (myPrefixMatcher.prefixMatches(element)) myItems.add(element);
  }

  public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
    for (LookupElement element : elements) addElement(element);
  }

  public void consume(LookupElement element) {
    addElement(element);
  }

  @NotNull
  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  /** The same result, with another prefix. */
  @NotNull
  public CompletionResultSet withPrefixMatcher(@NotNull String prefix) {
    return new CompletionResultSet(myPrefixMatcher.cloneWithPrefix(prefix), myItems, myStopped);
  }

  /** No contributor after this one adds items. */
  public void stopHere() {
    myStopped[0] = true;
  }

  public boolean isStopped() {
    return myStopped[0];
  }
}

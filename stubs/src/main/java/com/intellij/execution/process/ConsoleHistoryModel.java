// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The entries typed into a console, oldest first (an entry typed again moves to the end), and a
 * cursor for walking them back and forth.
 */
public class ConsoleHistoryModel {
  private static final int MAX_ENTRIES = 100;

  private final List<String> myEntries = new ArrayList<>();
  private int myIndex;
  private long myModificationCount;

  public synchronized void addToHistory(String statement) {
    if (statement == null || statement.trim().isEmpty()) return;
    myEntries.remove(statement);
    myEntries.add(statement);
    while (myEntries.size() > MAX_ENTRIES) myEntries.remove(0);
    myIndex = myEntries.size();
    myModificationCount++;
  }

  public synchronized void removeFromHistory(String statement) {
    if (myEntries.remove(statement)) {
      myIndex = myEntries.size();
      myModificationCount++;
    }
  }

  @NotNull
  public synchronized List<String> getHistory() {
    return Collections.unmodifiableList(new ArrayList<>(myEntries));
  }

  public synchronized void resetEntries(@NotNull List<String> entries) {
    myEntries.clear();
    myEntries.addAll(entries);
    myIndex = myEntries.size();
    myModificationCount++;
  }

  public synchronized int getHistorySize() {
    return myEntries.size();
  }

  /** Whether there is an entry to go to: an older one (previous) or a newer one. */
  public synchronized boolean hasHistory(boolean previous) {
    return previous ? myIndex > 0 : myIndex < myEntries.size() - 1;
  }

  /** The older entry, moving the cursor; null at the oldest. */
  @Nullable
  public synchronized String getHistoryPrev() {
    if (myIndex <= 0) return null;
    return myEntries.get(--myIndex);
  }

  /** The newer entry, moving the cursor; null past the newest. */
  @Nullable
  public synchronized String getHistoryNext() {
    if (myIndex >= myEntries.size() - 1) {
      myIndex = myEntries.size();
      return null;
    }
    return myEntries.get(++myIndex);
  }

  public synchronized long getModificationCount() {
    return myModificationCount;
  }
}

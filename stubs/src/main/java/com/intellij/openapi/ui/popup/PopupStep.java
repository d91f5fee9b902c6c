// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup;

/** One level of a list popup: its title, what choosing a value does, and whether a value opens a further step. */
public interface PopupStep<T> {
  /** Returned from onChosen to close the popup. */
  PopupStep FINAL_CHOICE = null;

  String getTitle();

  /** Returns the step to open next, or FINAL_CHOICE. */
  PopupStep onChosen(T selectedValue, boolean finalChoice);

  boolean hasSubstep(T selectedValue);

  void canceled();

  boolean isSpeedSearchEnabled();

  boolean isAutoSelectionEnabled();

  /** What to run once the popup has closed after the final choice; null for nothing. */
  Runnable getFinalRunnable();
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

/** A settings page with an id by which it can be opened. */
public interface SearchableConfigurable extends Configurable {
  String getId();

  /** Returns what to do to show the given search text in the page, or null. */
  Runnable enableSearch(String option);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.diff;

/** How an element of two compared trees differs: only on one side, changed, equal. */
public enum DiffType {
  SOURCE, TARGET, SEPARATOR, CHANGED, EQUAL, ERROR
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.sourceToSink;

import org.jetbrains.annotations.NotNull;

/** What is known of a string's sources: all safe, not all known, or one of them unsafe (in that order). */
public enum TaintValue {
  UNTAINTED,
  UNKNOWN,
  TAINTED;

  /** The worse of the two. */
  @NotNull
  public TaintValue join(@NotNull TaintValue other) {
    return compareTo(other) >= 0 ? this : other;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A test on objects (mostly elements), built from conditions. */
public interface ElementPattern<T> {
  boolean accepts(@Nullable Object o);

  boolean accepts(@Nullable Object o, @NotNull ProcessingContext context);

  /** The conditions, for those that look into a pattern (such as an index of the names it requires). */
  @NotNull
  ElementPatternCondition<T> getCondition();
}

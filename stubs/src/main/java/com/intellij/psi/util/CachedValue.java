// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;

/** A value computed by its provider, kept until a dependency changes. */
public interface CachedValue<T> {
  T getValue();

  @NotNull
  CachedValueProvider<T> getValueProvider();

  boolean hasUpToDateValue();
}

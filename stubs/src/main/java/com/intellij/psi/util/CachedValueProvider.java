// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** Computes a value together with what it depends on; the value holds until one of those changes. */
@FunctionalInterface
public interface CachedValueProvider<T> {
  @Nullable
  Result<T> compute();

  /**
   * A value and its dependencies: elements and files (their file's changes), modification
   * trackers (their counts), documents and virtual files (their stamps), the keys of
   * {@link PsiModificationTracker} (any tree change).
   */
  class Result<T> {
    private final T myValue;
    private final Object[] myDependencyItems;

    public Result(@Nullable T value, @NotNull Object... dependencyItems) {
      myValue = value;
      myDependencyItems = dependencyItems;
    }

    public Result(@Nullable T value, @NotNull Collection<?> dependencyItems) {
      this(value, dependencyItems.toArray());
    }

    public T getValue() {
      return myValue;
    }

    @NotNull
    public Object[] getDependencyItems() {
      return myDependencyItems;
    }

    public static <T> Result<T> create(@Nullable T value, @NotNull Object... dependencies) {
      return new Result<>(value, dependencies);
    }

    public static <T> Result<T> create(@Nullable T value, @NotNull Collection<?> dependencies) {
      return new Result<>(value, dependencies);
    }

    public static <T> Result<T> createSingleDependency(@Nullable T value, @NotNull Object dependency) {
      return new Result<>(value, dependency);
    }
  }
}

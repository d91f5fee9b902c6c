// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;

/** A pattern that grows by conditions: each method gives a new pattern of the same kind with one more condition. */
public abstract class ObjectPattern<T, Self extends ObjectPattern<T, Self>> implements Cloneable, ElementPattern<T> {
  private ElementPatternCondition<T> myCondition;

  protected ObjectPattern(@NotNull Class<T> aClass) {
    myCondition = new ElementPatternCondition<>(new InitialPatternCondition<>(aClass));
  }

  @Override
  public final boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  @Override
  public boolean accepts(@Nullable Object o, @NotNull ProcessingContext context) {
    return myCondition.accepts(o, context);
  }

  @NotNull
  @Override
  public ElementPatternCondition<T> getCondition() {
    return myCondition;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public Self with(@NotNull PatternCondition<? super T> condition) {
    try {
      ObjectPattern<T, Self> copy = (ObjectPattern<T, Self>)clone();
      copy.myCondition = myCondition.append(condition);
      return (Self)copy;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @NotNull
  public Self equalTo(@NotNull T o) {
    return with(new PatternCondition<T>("equalTo", o) {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return t.equals(o);
      }
    });
  }

  @SafeVarargs
  @NotNull
  public final Self oneOf(@NotNull T... values) {
    return with(new PatternCondition<T>("oneOf", (Object[])values) {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return Arrays.asList(values).contains(t);
      }
    });
  }

  @NotNull
  public Self and(@NotNull ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("and", pattern) {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return pattern.accepts(t, context);
      }
    });
  }

  @NotNull
  public Self andNot(@NotNull ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("andNot", pattern) {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return !pattern.accepts(t, context);
      }
    });
  }

  @Override
  public String toString() {
    // This stub gives the simple class name and the condition names, e.g. Capture[equalTo, and];
    // the platform prints the chain of pattern calls with their arguments.
    return getClass().getSimpleName() + myCondition.getConditions();
  }

  /** A pattern of objects of a class, with no conditions of its own kind. */
  public static class Capture<T> extends ObjectPattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }
  }
}

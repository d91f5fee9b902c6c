// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The first test of a pattern: the object's class. */
public class InitialPatternCondition<T> {
  private final Class<T> myAcceptedClass;

  public InitialPatternCondition(@NotNull Class<T> aAcceptedClass) {
    myAcceptedClass = aAcceptedClass;
  }

  @NotNull
  public Class<T> getAcceptedClass() {
    return myAcceptedClass;
  }

  public boolean accepts(@Nullable Object o, @NotNull ProcessingContext context) {
    return myAcceptedClass.isInstance(o);
  }
}

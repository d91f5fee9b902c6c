// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * One condition of a pattern, named by the pattern method that added it. Its parameters (the
 * strings and patterns it was given) can be read back, e.g. to index patterns by names.
 */
public abstract class PatternCondition<T> {
  private final String myDebugMethodName;
  private final Object[] myParameters;

  public PatternCondition(@NonNls String debugMethodName) {
    this(debugMethodName, new Object[0]);
  }

  public PatternCondition(@NonNls String debugMethodName, @NotNull Object... parameters) {
    myDebugMethodName = debugMethodName;
    myParameters = parameters;
  }

  public abstract boolean accepts(@NotNull T t, ProcessingContext context);

  public String getDebugMethodName() {
    return myDebugMethodName;
  }

  @NotNull
  public Object[] getParameters() {
    return myParameters;
  }

  @Override
  public String toString() {
    return myDebugMethodName;
  }
}

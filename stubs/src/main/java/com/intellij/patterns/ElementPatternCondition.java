// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The class test and the conditions of a pattern; an object passes when it passes them all. */
public class ElementPatternCondition<T> {
  private final InitialPatternCondition<T> myInitialCondition;
  private final List<PatternCondition<? super T>> myConditions;

  public ElementPatternCondition(@NotNull InitialPatternCondition<T> startCondition) {
    this(startCondition, Collections.emptyList());
  }

  private ElementPatternCondition(InitialPatternCondition<T> startCondition, List<PatternCondition<? super T>> conditions) {
    myInitialCondition = startCondition;
    myConditions = conditions;
  }

  @NotNull
  public InitialPatternCondition<T> getInitialCondition() {
    return myInitialCondition;
  }

  @NotNull
  public List<PatternCondition<? super T>> getConditions() {
    return myConditions;
  }

  @NotNull
  public ElementPatternCondition<T> append(@NotNull PatternCondition<? super T> condition) {
    List<PatternCondition<? super T>> conditions = new ArrayList<>(myConditions);
    conditions.add(condition);
    return new ElementPatternCondition<>(myInitialCondition, conditions);
  }

  @SuppressWarnings("unchecked")
  public boolean accepts(@Nullable Object o, @NotNull ProcessingContext context) {
    if (!myInitialCondition.accepts(o, context)) return false;
    for (PatternCondition<? super T> condition : myConditions) {
      if (!condition.accepts((T)o, context)) return false;
    }
    return true;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;

import java.util.*;

/** Indexes element patterns by the names that the elements they accept must have. */
public class PatternValuesIndex {
  /**
   * The names that the patterns require through withName conditions, here or in the patterns nested
   * in their conditions (a name given as a pattern counts with the strings it is equal to or one of).
   */
  public static Set<String> buildStringIndex(Collection<? extends ElementPattern<?>> patterns) {
    Set<String> result = new LinkedHashSet<>();
    Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    for (ElementPattern<?> pattern : patterns) collect(pattern, false, result, visited);
    return result;
  }

  private static void collect(ElementPattern<?> pattern, boolean isName, Set<String> result, Set<Object> visited) {
    if (pattern == null || !visited.add(pattern)) return;
    for (PatternCondition<?> condition : pattern.getCondition().getConditions()) {
      String method = condition.getDebugMethodName();
      boolean nameCondition = "withName".equals(method);
      boolean valueCondition = isName && ("oneOf".equals(method) || "equalTo".equals(method));
      for (Object parameter : condition.getParameters()) {
        collectParameter(parameter, nameCondition, nameCondition || valueCondition, result, visited);
      }
    }
  }

  private static void collectParameter(Object parameter, boolean isName, boolean takeStrings, Set<String> result, Set<Object> visited) {
    if (parameter instanceof String) {
      if (takeStrings) result.add((String)parameter);
    }
    else if (parameter instanceof ElementPattern) {
      collect((ElementPattern<?>)parameter, isName, result, visited);
    }
    else if (parameter instanceof Object[]) {
      for (Object o : (Object[])parameter) collectParameter(o, isName, takeStrings, result, visited);
    }
    else if (parameter instanceof Collection) {
      for (Object o : (Collection<?>)parameter) collectParameter(o, isName, takeStrings, result, visited);
    }
  }
}

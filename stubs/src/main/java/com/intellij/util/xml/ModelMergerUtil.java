// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Helpers over merged objects. */
public class ModelMergerUtil {
  private ModelMergerUtil() {
  }

  /** The objects a merged object is made of (those of merged parts too); any other object alone. */
  @NotNull
  public static List<Object> getFilteredImplementations(@Nullable Object element) {
    if (element == null) return Collections.emptyList();
    if (!(element instanceof MergedObject)) return Collections.singletonList(element);
    List<Object> result = new ArrayList<>();
    for (Object implementation : ((MergedObject<?>)element).getImplementations()) {
      result.addAll(getFilteredImplementations(implementation));
    }
    return result;
  }
}

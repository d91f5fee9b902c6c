// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import host.LangExtensions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The extensions registered for a language (bean {@link LanguageExtensionPoint}): those of the
 * language first, then those of its base languages, then those for any language.
 */
public class LanguageExtension<T> {
  private final String myEpName;

  public LanguageExtension(@NotNull String epName) {
    myEpName = epName;
  }

  @NotNull
  public String getName() {
    return myEpName;
  }

  @Nullable
  public T forLanguage(@NotNull Language language) {
    List<T> all = allForLanguage(language);
    return all.isEmpty() ? null : all.get(0);
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public List<T> allForLanguage(@NotNull Language language) {
    List<T> result = new ArrayList<>();
    List<LanguageExtensionPoint> points = LangExtensions.all(myEpName, LanguageExtensionPoint.class);
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      for (LanguageExtensionPoint point : points) {
        if (!point.isForAnyLanguage() && l.getID().equals(point.language)) result.add((T)point.getInstance());
      }
    }
    for (LanguageExtensionPoint point : points) {
      if (point.isForAnyLanguage()) result.add((T)point.getInstance());
    }
    return result;
  }
}

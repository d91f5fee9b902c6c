// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A language that stands for a group of registered languages. */
public abstract class MetaLanguage extends Language {
  protected MetaLanguage(@NotNull String id) {
    super(id);
  }

  public abstract boolean matchesLanguage(@NotNull Language language);

  /** The registered languages of the group. */
  @NotNull
  public Collection<Language> getMatchingLanguages() {
    List<Language> result = new ArrayList<>();
    for (Language language : getRegisteredLanguages()) {
      if (!(language instanceof MetaLanguage) && matchesLanguage(language)) result.add(language);
    }
    return result;
  }
}

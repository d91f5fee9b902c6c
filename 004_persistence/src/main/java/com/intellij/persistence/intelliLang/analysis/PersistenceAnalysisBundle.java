package com.intellij.persistence.intelliLang.analysis;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The texts of the SQL injection inspection, from messages/PersistenceAnalysisBundle.properties.
 */
public final class PersistenceAnalysisBundle {
  @NonNls private static final String BUNDLE = "messages.PersistenceAnalysisBundle";
  private static ResourceBundle ourBundle;

  private PersistenceAnalysisBundle() {
  }

  /**
   * The text of the key with {0}, {1}... replaced by the parameters; a missing key gives the key
   * between exclamation marks.
   */
  @NotNull
  public static String message(@NonNls @NotNull String key, Object... params) {
    String value;
    try {
      value = getBundle().getString(key);
    }
    catch (MissingResourceException e) {
      return "!" + key + "!";
    }
    return params.length == 0 ? value : MessageFormat.format(value, params);
  }

  private static synchronized ResourceBundle getBundle() {
    if (ourBundle == null) {
      ourBundle = ResourceBundle.getBundle(BUNDLE, Locale.ROOT, PersistenceAnalysisBundle.class.getClassLoader());
    }
    return ourBundle;
  }
}

package com.intellij.persistence;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The texts of the persistence support, from messages/PersistenceBundle.properties. PersistenceMessages
 * is the same bundle under its older name.
 */
public class PersistenceBundle {
  @NonNls private static final String BUNDLE = "messages.PersistenceBundle";
  private static ResourceBundle ourBundle;

  protected PersistenceBundle() {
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
      ourBundle = ResourceBundle.getBundle(BUNDLE, Locale.ROOT, PersistenceBundle.class.getClassLoader());
    }
    return ourBundle;
  }
}

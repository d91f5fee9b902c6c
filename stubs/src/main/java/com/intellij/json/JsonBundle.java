// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.json;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** The JSON support's messages (messages/JsonBundle.properties). */
public class JsonBundle {
  private static final String BUNDLE = "messages.JsonBundle";

  @NotNull
  public static String message(@NotNull String key, Object @NotNull ... params) {
    String pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}

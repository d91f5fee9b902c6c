// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.options;

/** Settings that cannot be applied: the message is shown to the user. */
public class ConfigurationException extends Exception {
  public static final String DEFAULT_TITLE = "Cannot Save Settings";
  private final String myTitle;

  public ConfigurationException(String message) {
    this(message, DEFAULT_TITLE);
  }

  public ConfigurationException(String message, String title) {
    super(message);
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }
}

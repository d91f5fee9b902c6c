// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/** The host's own texts that the plug-in asks for. */
public class IdeBundle {
  private static final Map<String, String> ourMessages = new HashMap<>();

  static {
    ourMessages.put("progress.download.0.title", "Downloading {0}");
  }

  public static String message(String key, Object... params) {
    String pattern = ourMessages.get(key);
    return pattern == null ? key : MessageFormat.format(pattern, params);
  }
}

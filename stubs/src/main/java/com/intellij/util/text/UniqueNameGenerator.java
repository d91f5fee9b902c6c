// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.text;

import java.util.Collection;

public class UniqueNameGenerator {
  /** The name itself when it is free, else the name followed by the first free number from 2 on. */
  public static String generateUniqueName(String defaultName, Collection<String> existingNames) {
    if (!existingNames.contains(defaultName)) return defaultName;
    for (int i = 2; ; i++) {
      String name = defaultName + i;
      if (!existingNames.contains(name)) return name;
    }
  }
}

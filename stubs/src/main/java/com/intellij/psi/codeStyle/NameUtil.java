// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Splits names into words: at underscores, digits and case changes ("getHTTPRequest" is get, HTTP, Request). */
public class NameUtil {
  @NotNull
  public static String[] splitNameIntoWords(@NotNull String name) {
    List<String> words = new ArrayList<>();
    int i = 0;
    int length = name.length();
    while (i < length) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        i++;
        continue;
      }
      int start = i;
      if (Character.isDigit(c)) {
        while (i < length && Character.isDigit(name.charAt(i))) i++;
      }
      else if (Character.isUpperCase(c)) {
        i++;
        if (i < length && Character.isUpperCase(name.charAt(i))) {
          while (i < length && Character.isUpperCase(name.charAt(i)) &&
                 !(i + 1 < length && Character.isLowerCase(name.charAt(i + 1)))) {
            i++;
          }
        }
        else {
          while (i < length && Character.isLowerCase(name.charAt(i))) i++;
        }
      }
      else {
        while (i < length && Character.isLowerCase(name.charAt(i))) i++;
      }
      if (i == start) i++;
      words.add(name.substring(start, i));
    }
    return words.toArray(new String[0]);
  }

  @NotNull
  public static List<String> nameToWordsLowerCase(@NotNull String name) {
    List<String> result = new ArrayList<>();
    for (String word : splitNameIntoWords(name)) result.add(word.toLowerCase(Locale.ENGLISH));
    return result;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** Text helpers of the JSON support. */
public class JsonPsiUtil {
  /** The element's text as the JSON reader sees it (this host keeps no escaping hosts, so its text). */
  @NotNull
  public static String getElementTextWithoutHostEscaping(@NotNull PsiElement element) {
    return element.getText();
  }

  /** Whether the character at the index is escaped: an odd number of backslashes stands right before it. */
  public static boolean isEscapedChar(@NotNull String text, int position) {
    int count = 0;
    for (int i = position - 1; i >= 0 && text.charAt(i) == '\\'; i--) count++;
    return count % 2 != 0;
  }

  /** The text without a leading quote (single or double) and without the same quote at its end. */
  @NotNull
  public static String stripQuotes(@NotNull String text) {
    if (!text.isEmpty()) {
      char first = text.charAt(0);
      if (first == '"' || first == '\'') {
        int end = text.length() > 1 && text.charAt(text.length() - 1) == first && !isEscapedChar(text, text.length() - 1)
                  ? text.length() - 1 : text.length();
        return text.substring(1, end);
      }
    }
    return text;
  }
}

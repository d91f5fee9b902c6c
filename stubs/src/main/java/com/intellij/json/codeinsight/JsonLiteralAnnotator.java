// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.json.codeinsight;

import com.intellij.json.JsonBundle;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Pattern;

/**
 * Checks JSON literals: escape sequences in strings and the form of numbers. Subclasses annotate
 * the literals of their dialect with these checks.
 */
public class JsonLiteralAnnotator implements Annotator {
  /** JSON numbers, and the JSON5 forms dialects allow: a sign, dots at either end, hex, Infinity, NaN. */
  private static final Pattern NUMBER = Pattern.compile(
    "[+-]?(?:(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?|0[xX][0-9a-fA-F]+|Infinity|NaN)");

  @Override
  public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
  }

  /**
   * The error of one fragment of a string literal (as split into plain runs and escapes), with its
   * range relative to the literal; null when it is fine. Escapes: \" \\ \/ \b \f \n \r \t, \\u with
   * four hex digits, and (outside plain JSON) \x with two, the quote the other way round ('), and
   * an escaped line break.
   */
  @Nullable
  protected static Pair<TextRange, String> getErrorForStringFragment(@NotNull Pair<TextRange, String> fragment, @NotNull PsiElement element) {
    String text = fragment.getSecond();
    if (!text.startsWith("\\")) return null;
    boolean plainJson = "JSON".equals(element.getLanguage().getID());
    boolean valid;
    if (text.length() < 2) {
      valid = false;
    }
    else {
      char c = text.charAt(1);
      if (text.length() == 2 && "\"\\/bfnrt".indexOf(c) >= 0) {
        valid = true;
      }
      else if (c == 'u') {
        valid = text.length() == 6 && isHex(text.substring(2));
      }
      else if (c == 'x' && !plainJson) {
        valid = text.length() == 4 && isHex(text.substring(2));
      }
      else {
        valid = !plainJson && text.length() == 2 && (c == '\'' || c == '\n' || c == '\r' || c == '0');
      }
    }
    return valid ? null : Pair.create(fragment.getFirst(), JsonBundle.message("syntax.error.illegal.escape.sequence"));
  }

  private static boolean isHex(String s) {
    if (s.isEmpty()) return false;
    for (char c : s.toCharArray()) {
      if (Character.digit(c, 16) < 0) return false;
    }
    return true;
  }

  /** The error of a number literal's text, or null when it is a number. */
  @Nullable
  protected static String getErrorForNumericLiteral(@NotNull String literalText) {
    return NUMBER.matcher(literalText).matches() ? null : JsonBundle.message("syntax.error.illegal.floating.point.literal");
  }
}

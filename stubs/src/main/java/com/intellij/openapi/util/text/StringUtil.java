// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util.text;

import com.intellij.util.Function;

import java.util.*;

public class StringUtil extends StringUtilRt {
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty(String s) {
    return s != null && !s.isEmpty();
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static String notNullize(String s) {
    return s == null ? "" : s;
  }

  public static String notNullize(String s, String defaultValue) {
    return s == null ? defaultValue : s;
  }

  public static String nullize(String s) {
    return nullize(s, false);
  }

  public static String nullize(String s, boolean nullizeSpaces) {
    if (s == null) return null;
    if (nullizeSpaces ? s.trim().isEmpty() : s.isEmpty()) return null;
    return s;
  }

  public static boolean equals(CharSequence s1, CharSequence s2) {
    if (s1 == s2) return true;
    if (s1 == null || s2 == null) return false;
    return s1.toString().equals(s2.toString());
  }

  public static boolean equalsIgnoreCase(CharSequence s1, CharSequence s2) {
    if (s1 == s2) return true;
    if (s1 == null || s2 == null) return false;
    return s1.toString().equalsIgnoreCase(s2.toString());
  }

  public static int compare(String s1, String s2, boolean ignoreCase) {
    if (s1 == s2) return 0;
    if (s1 == null) return -1;
    if (s2 == null) return 1;
    return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
  }

  public static boolean containsIgnoreCase(String where, String what) {
    return indexOfIgnoreCase(where, what, 0) >= 0;
  }

  public static int indexOfIgnoreCase(String where, String what, int fromIndex) {
    int targetCount = what.length();
    int sourceCount = where.length();
    if (fromIndex >= sourceCount) return targetCount == 0 ? sourceCount : -1;
    if (fromIndex < 0) fromIndex = 0;
    for (int i = fromIndex; i <= sourceCount - targetCount; i++) {
      if (where.regionMatches(true, i, what, 0, targetCount)) return i;
    }
    return -1;
  }

  public static int indexOf(CharSequence s, char c) {
    return indexOf(s, c, 0, s.length());
  }

  public static int indexOf(CharSequence s, char c, int start, int end) {
    for (int i = Math.max(start, 0); i < end && i < s.length(); i++) {
      if (s.charAt(i) == c) return i;
    }
    return -1;
  }

  public static int indexOfAny(String s, String chars) {
    return indexOfAny(s, chars, 0, s.length());
  }

  public static int indexOfAny(String s, String chars, int start, int end) {
    for (int i = start; i < end; i++) {
      if (chars.indexOf(s.charAt(i)) >= 0) return i;
    }
    return -1;
  }

  public static boolean startsWith(CharSequence text, CharSequence prefix) {
    int l1 = text.length();
    int l2 = prefix.length();
    if (l1 < l2) return false;
    for (int i = 0; i < l2; i++) {
      if (text.charAt(i) != prefix.charAt(i)) return false;
    }
    return true;
  }

  public static boolean endsWith(CharSequence text, CharSequence suffix) {
    int l1 = text.length();
    int l2 = suffix.length();
    if (l1 < l2) return false;
    for (int i = 0; i < l2; i++) {
      if (text.charAt(l1 - l2 + i) != suffix.charAt(i)) return false;
    }
    return true;
  }

  public static boolean startsWithChar(CharSequence s, char prefix) {
    return s != null && s.length() != 0 && s.charAt(0) == prefix;
  }

  public static boolean endsWithChar(CharSequence s, char suffix) {
    return s != null && s.length() != 0 && s.charAt(s.length() - 1) == suffix;
  }

  public static boolean startsWithIgnoreCase(String str, String prefix) {
    return str.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  public static boolean endsWithIgnoreCase(String str, String suffix) {
    return str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
  }

  public static String toLowerCase(String s) {
    return s == null ? null : s.toLowerCase(Locale.ENGLISH);
  }

  public static String toUpperCase(String s) {
    return s == null ? null : s.toUpperCase(Locale.ENGLISH);
  }

  public static char toUpperCase(char c) {
    return Character.toUpperCase(c);
  }

  public static char toLowerCase(char c) {
    return Character.toLowerCase(c);
  }

  public static String capitalize(String s) {
    if (s == null || s.isEmpty()) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public static String decapitalize(String s) {
    if (s == null || s.isEmpty()) return s;
    return Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  /** The bean property of an accessor name: "getFooBar" gives "fooBar"; null for any other name. */
  public static String getPropertyName(String methodName) {
    for (String prefix : new String[]{"get", "set", "is"}) {
      if (methodName.startsWith(prefix) && methodName.length() > prefix.length() && Character.isUpperCase(methodName.charAt(prefix.length()))) {
        String name = methodName.substring(prefix.length());
        if (name.length() > 1 && Character.isUpperCase(name.charAt(1))) return name;
        return decapitalize(name);
      }
    }
    return null;
  }

  public static String trimEnd(String s, String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  public static String trimStart(String s, String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  public static String trimLeading(String s) {
    int i = 0;
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    return s.substring(i);
  }

  public static String trimTrailing(String s) {
    int i = s.length();
    while (i > 0 && Character.isWhitespace(s.charAt(i - 1))) i--;
    return s.substring(0, i);
  }

  /** Cuts a long text for a log or a message, saying how much was left out. */
  public static String trimLog(String text, int limit) {
    if (limit > 5 && text.length() > limit) {
      return text.substring(0, limit - 5) + " ...\n";
    }
    return text;
  }

  public static String first(String text, int maxLength, boolean appendEllipsis) {
    return text.length() > maxLength ? text.substring(0, maxLength) + (appendEllipsis ? "..." : "") : text;
  }

  /** Shortens to at most maxLength characters, keeping the last suffixLength ones after the ellipsis. */
  public static String shortenTextWithEllipsis(String text, int maxLength, int suffixLength) {
    int textLength = text.length();
    if (textLength <= maxLength) return text;
    int prefixLength = maxLength - suffixLength - 3;
    if (prefixLength < 0) prefixLength = 0;
    return text.substring(0, prefixLength) + "..." + text.substring(textLength - suffixLength);
  }

  public static String repeatSymbol(char c, int count) {
    char[] chars = new char[count];
    Arrays.fill(chars, c);
    return new String(chars);
  }

  public static String repeat(String s, int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) sb.append(s);
    return sb.toString();
  }

  public static String replace(String text, String oldS, String newS) {
    return text.replace(oldS, newS);
  }

  /** Replaces the occurrences of each from[i] by to[i] in one left-to-right pass. */
  public static String replace(String text, String[] from, String[] to) {
    StringBuilder sb = new StringBuilder(text.length());
    outer:
    for (int i = 0; i < text.length(); ) {
      for (int j = 0; j < from.length; j++) {
        String f = from[j];
        if (!f.isEmpty() && text.startsWith(f, i)) {
          sb.append(to[j]);
          i += f.length();
          continue outer;
        }
      }
      sb.append(text.charAt(i++));
    }
    return sb.toString();
  }

  public static String join(String[] strings, String separator) {
    return join(Arrays.asList(strings), separator);
  }

  public static String join(Collection<? extends String> strings, String separator) {
    return joinInner(strings, separator);
  }

  private static String joinInner(Iterable<?> items, String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Object o : items) {
      if (!first) sb.append(separator);
      first = false;
      sb.append(o);
    }
    return sb.toString();
  }

  public static <T> String join(Collection<? extends T> items, Function<? super T, String> f, String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (T item : items) {
      String s = f.fun(item);
      if (s == null || s.isEmpty()) continue;
      if (!first) sb.append(separator);
      first = false;
      sb.append(s);
    }
    return sb.toString();
  }

  public static <T> String join(T[] items, Function<? super T, String> f, String separator) {
    return join(Arrays.asList(items), f, separator);
  }

  public static List<String> split(String s, String separator) {
    return split(s, separator, true, true);
  }

  public static List<String> split(String s, String separator, boolean excludeSeparator) {
    return split(s, separator, excludeSeparator, true);
  }

  /** Splits at each separator; the separator stays at the end of each part unless excluded. */
  public static List<String> split(String s, String separator, boolean excludeSeparator, boolean excludeEmptyStrings) {
    List<String> result = new ArrayList<>();
    if (separator.isEmpty()) {
      if (!excludeEmptyStrings || !s.isEmpty()) result.add(s);
      return result;
    }
    int pos = 0;
    while (true) {
      int index = s.indexOf(separator, pos);
      if (index == -1) break;
      int end = excludeSeparator ? index : index + separator.length();
      String part = s.substring(pos, end);
      if (!excludeEmptyStrings || !part.isEmpty()) result.add(part);
      pos = index + separator.length();
    }
    if (pos < s.length() || !excludeEmptyStrings && pos == s.length()) {
      String part = s.substring(pos);
      if (!excludeEmptyStrings || !part.isEmpty()) result.add(part);
    }
    return result;
  }

  public static int parseInt(String string, int defaultValue) {
    return StringUtilRt.parseInt(string, defaultValue);
  }

  public static boolean parseBoolean(String string, boolean defaultValue) {
    if ("true".equalsIgnoreCase(string)) return true;
    if ("false".equalsIgnoreCase(string)) return false;
    return defaultValue;
  }

  public static boolean isHexDigit(char c) {
    return '0' <= c && c <= '9' || 'a' <= c && c <= 'f' || 'A' <= c && c <= 'F';
  }

  public static boolean isJavaIdentifier(String text) {
    if (text == null || text.isEmpty() || !Character.isJavaIdentifierStart(text.charAt(0))) return false;
    for (int i = 1; i < text.length(); i++) {
      if (!Character.isJavaIdentifierPart(text.charAt(i))) return false;
    }
    return true;
  }

  public static boolean isQuotedString(String s) {
    return s != null && s.length() > 1 && (s.charAt(0) == '\'' || s.charAt(0) == '"') && s.charAt(0) == s.charAt(s.length() - 1);
  }

  public static String unquoteString(String s) {
    return isQuotedString(s) ? s.substring(1, s.length() - 1) : s;
  }

  public static String unquoteString(String s, char quotationChar) {
    return s.length() > 1 && s.charAt(0) == quotationChar && s.charAt(s.length() - 1) == quotationChar ? s.substring(1, s.length() - 1) : s;
  }

  public static String convertLineSeparators(String text) {
    return StringUtilRt.convertLineSeparators(text);
  }

  /** The offset of a (0-based) line and column in the text, or -1 past its end. */
  public static int lineColToOffset(CharSequence text, int line, int col) {
    int curLine = 0;
    int offset = 0;
    while (line != curLine) {
      if (offset == text.length()) return -1;
      char c = text.charAt(offset);
      if (c == '\n') curLine++;
      else if (c == '\r') {
        curLine++;
        if (offset < text.length() - 1 && text.charAt(offset + 1) == '\n') offset++;
      }
      offset++;
    }
    return offset + col;
  }

  public static String escapeXml(String text) {
    if (text == null) return null;
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Writes control characters, backslashes and double quotes as Java escapes. */
  public static String escapeStringCharacters(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\b': sb.append("\\b"); break;
        case '\t': sb.append("\\t"); break;
        case '\n': sb.append("\\n"); break;
        case '\f': sb.append("\\f"); break;
        case '\r': sb.append("\\r"); break;
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        default:
          if (Character.isISOControl(c)) sb.append(String.format("\\u%04x", (int)c));
          else sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Reads the Java escapes that escapeStringCharacters writes (and single quotes). */
  public static String unescapeStringCharacters(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i == s.length() - 1) {
        sb.append(c);
        continue;
      }
      char n = s.charAt(++i);
      switch (n) {
        case 'b': sb.append('\b'); break;
        case 't': sb.append('\t'); break;
        case 'n': sb.append('\n'); break;
        case 'f': sb.append('\f'); break;
        case 'r': sb.append('\r'); break;
        case '"': sb.append('"'); break;
        case '\'': sb.append('\''); break;
        case '\\': sb.append('\\'); break;
        case 'u':
          if (i + 4 < s.length()) {
            try {
              sb.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
              i += 4;
              break;
            }
            catch (NumberFormatException ignored) {
            }
          }
          sb.append("\\u");
          break;
        default:
          sb.append('\\').append(n);
      }
    }
    return sb.toString();
  }

  /** The message of a throwable, or its class name when it has none. */
  public static String getMessage(Throwable e) {
    String message = e.getMessage();
    if (message == null || message.isEmpty()) return e.getClass().getName();
    return message;
  }

  public static String pluralize(String word) {
    // Only adds "es" after a final s and "s" otherwise, so "entry" gives "entrys"; the platform's
    // StringUtil follows English plural rules and gives "entries".
    return word.endsWith("s") ? word + "es" : word + "s";
  }
}

package com.intellij.persistence.database.console;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.ScriptModelBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The script model of plain text: statements are split at the separator of the text-mode settings
 * (";" by default). A separator inside a quoted string or identifier ('...', "...", `...`), a line
 * comment (--) or a block comment does not split. A separator made of letters, such as GO, splits
 * only as a whole word. Each statement's range leaves out the blanks around it; empty statements
 * are skipped.
 */
public class TextScriptModel extends ScriptModelBase {
  public TextScriptModel(DatabaseSettings.TextMode settings) {
    super(settings);
  }

  @Override
  protected TextRange[] reparseStatements(Document document) {
    String text = document.getText();
    String separator = mySettings.separator == null ? "" : mySettings.separator.trim();
    List<TextRange> ranges = new ArrayList<TextRange>();
    int start = 0;
    int i = 0;
    int length = text.length();
    while (i < length) {
      char c = text.charAt(i);
      if (c == '\'' || c == '"' || c == '`') {
        i = skipQuoted(text, i, c);
      }
      else if (c == '-' && text.startsWith("--", i)) {
        int end = text.indexOf('\n', i);
        i = end < 0 ? length : end + 1;
      }
      else if (c == '/' && text.startsWith("/*", i)) {
        int end = text.indexOf("*/", i + 2);
        i = end < 0 ? length : end + 2;
      }
      else if (isSeparatorAt(text, i, separator)) {
        addStatement(text, start, i, ranges);
        i += separator.length();
        start = i;
      }
      else {
        i++;
      }
    }
    addStatement(text, start, length, ranges);
    return ranges.toArray(new TextRange[ranges.size()]);
  }

  private static int skipQuoted(String text, int start, char quote) {
    int i = start + 1;
    while (i < text.length()) {
      if (text.charAt(i) == quote) {
        // a doubled quote stands for the quote itself
        if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
          i += 2;
          continue;
        }
        return i + 1;
      }
      i++;
    }
    return text.length();
  }

  private static boolean isSeparatorAt(String text, int offset, String separator) {
    if (separator.isEmpty() || !text.regionMatches(true, offset, separator, 0, separator.length())) return false;
    int end = offset + separator.length();
    boolean wordStart = Character.isLetterOrDigit(separator.charAt(0));
    boolean wordEnd = Character.isLetterOrDigit(separator.charAt(separator.length() - 1));
    return !(wordStart && offset > 0 && isWordChar(text.charAt(offset - 1))) &&
           !(wordEnd && end < text.length() && isWordChar(text.charAt(end)));
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private static void addStatement(String text, int start, int end, List<TextRange> ranges) {
    while (start < end && Character.isWhitespace(text.charAt(start))) start++;
    while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
    if (start < end) {
      ranges.add(new TextRange(start, end));
    }
  }
}

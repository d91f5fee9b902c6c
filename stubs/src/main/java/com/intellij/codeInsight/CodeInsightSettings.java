// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight;

/** The editor's code insight settings (the defaults of a fresh installation). */
public class CodeInsightSettings {
  public static final int NO_REFORMAT = 1;
  public static final int INDENT_BLOCK = 2;
  public static final int INDENT_EACH_LINE = 3;
  public static final int REFORMAT_BLOCK = 4;

  private static final CodeInsightSettings ourInstance = new CodeInsightSettings();

  public boolean AUTOINSERT_PAIR_BRACKET = true;
  public boolean AUTOINSERT_PAIR_QUOTE = true;
  public int REFORMAT_ON_PASTE = INDENT_EACH_LINE;

  public static CodeInsightSettings getInstance() {
    return ourInstance;
  }
}

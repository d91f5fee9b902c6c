// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

/** Code style settings: the right margin, 120 unless set, the same for every language. */
public class CodeStyleSettings {
  public int RIGHT_MARGIN = 120;

  public int getRightMargin(Language language) {
    return RIGHT_MARGIN;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors;

import java.awt.Font;

public enum EditorFontType {
  PLAIN, BOLD, ITALIC, BOLD_ITALIC;

  public static EditorFontType forJavaStyle(int style) {
    switch (style) {
      case Font.BOLD: return BOLD;
      case Font.ITALIC: return ITALIC;
      case Font.BOLD | Font.ITALIC: return BOLD_ITALIC;
      default: return PLAIN;
    }
  }

  public int getJavaStyle() {
    switch (this) {
      case BOLD: return Font.BOLD;
      case ITALIC: return Font.ITALIC;
      case BOLD_ITALIC: return Font.BOLD | Font.ITALIC;
      default: return Font.PLAIN;
    }
  }
}

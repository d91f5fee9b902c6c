// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.markup;

public enum EffectType {
  LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, STRIKEOUT, BOLD_LINE_UNDERSCORE, BOLD_DOTTED_LINE, SEARCH_MATCH, ROUNDED_BOX
}

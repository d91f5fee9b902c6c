// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and looks are fixed defaults here; the platform's keys take theirs from the colour
 * scheme in use.
 */
public interface EditorColors {
  ColorKey CARET_ROW_COLOR = ColorKey.createColorKey("CARET_ROW_COLOR", new Color(0xF5, 0xF5, 0xFF));
  ColorKey CARET_COLOR = ColorKey.createColorKey("CARET_COLOR", Color.BLACK);
  ColorKey SELECTION_BACKGROUND_COLOR = ColorKey.createColorKey("SELECTION_BACKGROUND", new Color(0xA6, 0xD2, 0xFF));
  ColorKey SELECTION_FOREGROUND_COLOR = ColorKey.createColorKey("SELECTION_FOREGROUND");
  ColorKey INDENT_GUIDE_COLOR = ColorKey.createColorKey("INDENT_GUIDE", new Color(0xE6, 0xE6, 0xE6));
  ColorKey LINE_NUMBERS_COLOR = ColorKey.createColorKey("LINE_NUMBERS_COLOR", Color.GRAY);
  ColorKey GUTTER_BACKGROUND = ColorKey.createColorKey("GUTTER_BACKGROUND", new Color(0xF0, 0xF0, 0xF0));
  ColorKey RIGHT_MARGIN_COLOR = ColorKey.createColorKey("RIGHT_MARGIN_COLOR", Color.LIGHT_GRAY);

  TextAttributesKey SEARCH_RESULT_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("SEARCH_RESULT_ATTRIBUTES",
    new TextAttributes(null, new Color(0xCC, 0xCC, 0xFF), null, null, Font.PLAIN));
  TextAttributesKey IDENTIFIER_UNDER_CARET_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("IDENTIFIER_UNDER_CARET_ATTRIBUTES",
    new TextAttributes(null, new Color(0xED, 0xEB, 0xFC), null, null, Font.PLAIN));
  TextAttributesKey REFERENCE_HYPERLINK_COLOR = TextAttributesKey.createTextAttributesKey("CTRL_CLICKABLE",
    new TextAttributes(Color.BLUE, null, Color.BLUE, EffectType.LINE_UNDERSCORE, Font.PLAIN));
  TextAttributesKey FOLDED_TEXT_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("FOLDED_TEXT_ATTRIBUTES",
    new TextAttributes(Color.DARK_GRAY, new Color(0xE9, 0xF5, 0xE6), null, null, Font.PLAIN));
  TextAttributesKey INJECTED_LANGUAGE_FRAGMENT = TextAttributesKey.createTextAttributesKey("INJECTED_LANGUAGE_FRAGMENT",
    new TextAttributes(null, new Color(0xF7, 0xFA, 0xEA), null, null, Font.PLAIN));
}

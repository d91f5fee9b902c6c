package com.intellij.persistence.database;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/**
 * The colours of the console and the result grid, with their defaults; a colour scheme may change
 * them.
 */
public interface DatabaseColors {
  /** The statement that would run in the console. */
  TextAttributesKey CONSOLE_RANGE_TO_EXECUTE = TextAttributesKey.createTextAttributesKey(
    "DATABASE_CONSOLE_RANGE_TO_EXECUTE", new TextAttributes(null, new Color(0xEE, 0xF6, 0xFF), null, null, Font.PLAIN));
  /** The parameter selected in the console's parameter list. */
  TextAttributesKey CONSOLE_SELECTED_PARAMETER = TextAttributesKey.createTextAttributesKey(
    "DATABASE_CONSOLE_SELECTED_PARAMETER", new TextAttributes(null, new Color(0xCC, 0xE5, 0xFF), null, null, Font.PLAIN));

  /** A NULL value in the grid. */
  TextAttributesKey GRID_NULL_VALUE = TextAttributesKey.createTextAttributesKey(
    "DATABASE_GRID_NULL_VALUE", new TextAttributes(Color.GRAY, null, null, null, Font.ITALIC));
  /** A value the grid could not read or save: underlined with a red wave. */
  TextAttributesKey GRID_ERROR_VALUE = TextAttributesKey.createTextAttributesKey(
    "DATABASE_GRID_ERROR_VALUE", new TextAttributes(null, null, Color.RED, EffectType.WAVE_UNDERSCORE, Font.PLAIN));

  ColorKey GRID_SELECTION_BACKGROUND = ColorKey.createColorKey("DATABASE_GRID_SELECTION_BACKGROUND", new Color(0x39, 0x71, 0xC8));
  ColorKey GRID_SELECTION_FOREGROUND = ColorKey.createColorKey("DATABASE_GRID_SELECTION_FOREGROUND", Color.WHITE);
  ColorKey GRID_CURRENT_ROW = ColorKey.createColorKey("DATABASE_GRID_CURRENT_ROW", new Color(0xFF, 0xFF, 0xD7));
}

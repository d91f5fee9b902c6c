// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.diff;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/**
 * Each key here carries a fixed background of its own, whereas the host creates these keys by name
 * and takes their colors from the color scheme.
 */
public interface DiffColors {
  TextAttributesKey DIFF_ABSENT = TextAttributesKey.createTextAttributesKey("DIFF_ABSENT", new TextAttributes(null, new Color(0xF0, 0xF0, 0xF0), null, null, Font.PLAIN));
  TextAttributesKey DIFF_MODIFIED = TextAttributesKey.createTextAttributesKey("DIFF_MODIFIED", new TextAttributes(null, new Color(0xCA, 0xD9, 0xFA), null, null, Font.PLAIN));
  TextAttributesKey DIFF_DELETED = TextAttributesKey.createTextAttributesKey("DIFF_DELETED", new TextAttributes(null, new Color(0xCB, 0xCB, 0xCB), null, null, Font.PLAIN));
  TextAttributesKey DIFF_INSERTED = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED", new TextAttributes(null, new Color(0xBA, 0xEE, 0xBA), null, null, Font.PLAIN));
  TextAttributesKey DIFF_CONFLICT = TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT", new TextAttributes(null, new Color(0xFF, 0xC8, 0xBD), null, null, Font.PLAIN));
}

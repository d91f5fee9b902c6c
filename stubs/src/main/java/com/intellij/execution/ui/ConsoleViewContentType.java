// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.ui;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/** A kind of console output, with its colours. */
public class ConsoleViewContentType {
  public static final TextAttributesKey NORMAL_OUTPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_NORMAL_OUTPUT",
    new TextAttributes(Color.BLACK, null, null, null, Font.PLAIN));
  public static final TextAttributesKey ERROR_OUTPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_ERROR_OUTPUT",
    new TextAttributes(new Color(0xC0, 0x00, 0x00), null, null, null, Font.PLAIN));
  public static final TextAttributesKey USER_INPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_USER_INPUT",
    new TextAttributes(new Color(0x00, 0x80, 0x00), null, null, null, Font.ITALIC));
  public static final TextAttributesKey SYSTEM_OUTPUT_KEY = TextAttributesKey.createTextAttributesKey("CONSOLE_SYSTEM_OUTPUT",
    new TextAttributes(new Color(0x00, 0x00, 0x80), null, null, null, Font.PLAIN));

  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT", NORMAL_OUTPUT_KEY);
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT", ERROR_OUTPUT_KEY);
  public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT", USER_INPUT_KEY);
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT", SYSTEM_OUTPUT_KEY);

  private final String myName;
  private final TextAttributesKey myKey;

  public ConsoleViewContentType(String name, TextAttributesKey key) {
    myName = name;
    myKey = key;
  }

  /** The colours of this kind in the global scheme. */
  public TextAttributes getAttributes() {
    TextAttributes attributes = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(myKey);
    return attributes != null ? attributes : new TextAttributes();
  }

  public TextAttributesKey getAttributesKey() {
    return myKey;
  }

  @Override
  public String toString() {
    return myName;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;

import javax.swing.KeyStroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/** Shortcut texts such as "Ctrl+Shift+F10". */
public class KeymapUtil {
  public static String getFirstKeyboardShortcutText(AnAction action) {
    if (action == null) return "";
    for (Shortcut shortcut : action.getShortcutSet().getShortcuts()) {
      if (shortcut instanceof KeyboardShortcut) return getShortcutText(shortcut);
    }
    return "";
  }

  public static String getShortcutText(Shortcut shortcut) {
    // Any shortcut that is not a keyboard shortcut gives an empty text in this stub, unlike the
    // platform's KeymapUtil, which also writes texts for mouse shortcuts.
    if (!(shortcut instanceof KeyboardShortcut)) return "";
    KeyboardShortcut k = (KeyboardShortcut)shortcut;
    String text = getKeystrokeText(k.getFirstKeyStroke());
    return k.getSecondKeyStroke() == null ? text : text + ", " + getKeystrokeText(k.getSecondKeyStroke());
  }

  public static String getShortcutsText(Shortcut[] shortcuts) {
    StringBuilder sb = new StringBuilder();
    for (Shortcut s : shortcuts) {
      String text = getShortcutText(s);
      if (text.isEmpty()) continue;
      if (sb.length() > 0) sb.append(", ");
      sb.append(text);
    }
    return sb.toString();
  }

  public static String getKeystrokeText(KeyStroke keyStroke) {
    if (keyStroke == null) return "";
    String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
    String key = keyStroke.getKeyCode() == KeyEvent.VK_UNDEFINED ? String.valueOf(keyStroke.getKeyChar()) : KeyEvent.getKeyText(keyStroke.getKeyCode());
    return modifiers.isEmpty() ? key : modifiers + "+" + key;
  }
}

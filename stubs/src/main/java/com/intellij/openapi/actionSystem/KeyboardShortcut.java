// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;
import java.util.Objects;

public final class KeyboardShortcut extends Shortcut {
  private final KeyStroke myFirstKeyStroke;
  private final KeyStroke mySecondKeyStroke;

  public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
    myFirstKeyStroke = firstKeyStroke;
    mySecondKeyStroke = secondKeyStroke;
  }

  public KeyStroke getFirstKeyStroke() {
    return myFirstKeyStroke;
  }

  public KeyStroke getSecondKeyStroke() {
    return mySecondKeyStroke;
  }

  @Override
  public boolean isKeyboard() {
    return true;
  }

  /** Parses "control shift F" style text, as the descriptor writes it; null if it cannot be read. */
  public static KeyboardShortcut fromString(String first, String second) {
    KeyStroke k1 = KeyStroke.getKeyStroke(first);
    if (k1 == null) return null;
    return new KeyboardShortcut(k1, second == null || second.isEmpty() ? null : KeyStroke.getKeyStroke(second));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof KeyboardShortcut && Objects.equals(myFirstKeyStroke, ((KeyboardShortcut)o).myFirstKeyStroke) &&
           Objects.equals(mySecondKeyStroke, ((KeyboardShortcut)o).mySecondKeyStroke);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFirstKeyStroke, mySecondKeyStroke);
  }

  @Override
  public String toString() {
    return String.valueOf(myFirstKeyStroke) + (mySecondKeyStroke == null ? "" : ", " + mySecondKeyStroke);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import javax.swing.AbstractButton;

/** Reads a mnemonic marked in a button's text (the character after the given mark) and sets it. */
public class DialogUtil {
  public static void registerMnemonic(AbstractButton button, char mark) {
    String text = button.getText();
    if (text == null) return;
    int index = text.indexOf(mark);
    if (index < 0 || index == text.length() - 1) return;
    button.setText(text.substring(0, index) + text.substring(index + 1));
    button.setMnemonic(Character.toUpperCase(text.charAt(index + 1)));
    button.setDisplayedMnemonicIndex(index);
  }
}

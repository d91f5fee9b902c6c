// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.components;

import javax.swing.JCheckBox;

public class JBCheckBox extends JCheckBox {
  public JBCheckBox() {
    this(null);
  }

  public JBCheckBox(String text) {
    this(text, false);
  }

  /** A '&' in the text marks the mnemonic. */
  public JBCheckBox(String text, boolean selected) {
    super(text == null ? null : text.replaceFirst("&", ""), selected);
    int index = text == null ? -1 : text.indexOf('&');
    if (index >= 0 && index + 1 < text.length()) {
      setMnemonic(Character.toUpperCase(text.charAt(index + 1)));
      setDisplayedMnemonicIndex(index);
    }
  }
}

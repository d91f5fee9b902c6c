// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.event.ActionListener;

/** A small borderless icon button shown inside other components. */
public class InplaceButton extends JButton {
  public InplaceButton(String tooltip, Icon icon, ActionListener listener) {
    super(icon);
    setToolTipText(tooltip);
    setBorderPainted(false);
    setContentAreaFilled(false);
    setFocusable(false);
    if (listener != null) addActionListener(listener);
  }
}

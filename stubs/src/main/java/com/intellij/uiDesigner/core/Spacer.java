// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;
import java.awt.Dimension;

/** An empty cell filler: it takes the room that its grid constraints let it grow into. */
public class Spacer extends JComponent {
  @Override
  public Dimension getMinimumSize() {
    return new Dimension(0, 0);
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(0, 0);
  }
}

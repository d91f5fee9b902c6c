// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.JPanel;
import java.awt.BorderLayout;

/** A panel used as a cell renderer: it skips the repaint and revalidation requests that renderers need not make. */
public class CellRendererPanel extends JPanel {
  public CellRendererPanel() {
    super(new BorderLayout());
  }

  @Override
  public void invalidate() {
  }

  @Override
  public void repaint(long tm, int x, int y, int width, int height) {
  }

  @Override
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
  }
}

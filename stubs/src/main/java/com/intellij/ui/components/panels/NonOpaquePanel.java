// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.components.panels;

import javax.swing.*;
import java.awt.*;

/** A panel that lets its parent show through. */
public class NonOpaquePanel extends JPanel {
  public NonOpaquePanel() {
    this(new BorderLayout());
  }

  public NonOpaquePanel(LayoutManager layout) {
    super(layout);
    setOpaque(false);
  }

  public NonOpaquePanel(Component content) {
    this(new BorderLayout());
    add(content, BorderLayout.CENTER);
  }

  /** Makes the component and, for a scroll pane, its viewport see-through. */
  public static void setTransparent(JComponent component) {
    component.setOpaque(false);
    component.setBackground(new Color(0, 0, 0, 0));
    if (component instanceof JScrollPane) {
      ((JScrollPane)component).getViewport().setOpaque(false);
      Component view = ((JScrollPane)component).getViewport().getView();
      if (view instanceof JComponent) ((JComponent)view).setOpaque(false);
    }
  }
}

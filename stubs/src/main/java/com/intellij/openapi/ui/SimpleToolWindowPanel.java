// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataProvider;

import javax.swing.*;
import java.awt.*;

/** A tool window panel: a content component with an optional toolbar above (or beside) it. */
public class SimpleToolWindowPanel extends JPanel implements DataProvider {
  private final boolean myVertical;
  private JComponent myToolbar;
  private JComponent myContent;

  public SimpleToolWindowPanel(boolean vertical) {
    this(vertical, false);
  }

  public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
    super(new BorderLayout());
    myVertical = vertical;
  }

  public boolean isVertical() {
    return myVertical;
  }

  public JComponent getToolbar() {
    return myToolbar;
  }

  public void setToolbar(JComponent toolbar) {
    if (myToolbar != null) remove(myToolbar);
    myToolbar = toolbar;
    if (toolbar != null) add(toolbar, myVertical ? BorderLayout.NORTH : BorderLayout.WEST);
    revalidate();
    repaint();
  }

  public JComponent getContent() {
    return myContent;
  }

  public void setContent(JComponent content) {
    if (myContent != null) remove(myContent);
    myContent = content;
    if (content != null) add(content, BorderLayout.CENTER);
    revalidate();
    repaint();
  }

  @Override
  public Object getData(String dataId) {
    return null;
  }
}

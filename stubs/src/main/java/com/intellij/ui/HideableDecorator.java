// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import javax.swing.*;
import java.awt.*;

/** A titled toggle above a content component: clicking the title shows or hides the content. */
public class HideableDecorator {
  private final JPanel myPanel;
  private final JToggleButton myTitle;
  private JComponent myContent;
  private boolean myOn;

  /**
   * The adjustWindow argument is ignored here, whereas the platform's decorator uses it to resize
   * the enclosing window on each toggle.
   */
  public HideableDecorator(JPanel panel, String title, boolean adjustWindow) {
    myPanel = panel;
    myPanel.setLayout(new BorderLayout());
    myTitle = new JToggleButton(title);
    myTitle.setHorizontalAlignment(SwingConstants.LEFT);
    myTitle.setBorderPainted(false);
    myTitle.setContentAreaFilled(false);
    myTitle.addActionListener(e -> setOn(myTitle.isSelected()));
    myPanel.add(myTitle, BorderLayout.NORTH);
  }

  public void setContentComponent(JComponent content) {
    if (myContent != null) myPanel.remove(myContent);
    myContent = content;
    if (content != null) {
      content.setVisible(myOn);
      myPanel.add(content, BorderLayout.CENTER);
    }
  }

  public void setOn(boolean on) {
    myOn = on;
    myTitle.setSelected(on);
    myTitle.setText((on ? "\u25be " : "\u25b8 ") + myTitle.getText().replaceFirst("^[\u25be\u25b8] ", ""));
    if (myContent != null) myContent.setVisible(on);
    myPanel.revalidate();
    myPanel.repaint();
  }

  public boolean isExpanded() {
    return myOn;
  }

  public void setTitle(String title) {
    myTitle.setText(title);
    setOn(myOn);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import javax.swing.*;
import java.awt.*;

/** Two components side by side (or one above the other) with a movable divider; the proportion is the first one's share. */
public class Splitter extends JPanel {
  private final JSplitPane mySplitPane;
  private float myProportion;

  public Splitter() {
    this(false);
  }

  public Splitter(boolean vertical) {
    this(vertical, 0.5f);
  }

  public Splitter(boolean vertical, float proportion) {
    super(new BorderLayout());
    mySplitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    mySplitPane.setBorder(null);
    mySplitPane.setContinuousLayout(true);
    mySplitPane.setResizeWeight(proportion);
    myProportion = proportion;
    mySplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
      int size = isVertical() ? mySplitPane.getHeight() : mySplitPane.getWidth();
      int location = mySplitPane.getDividerLocation();
      if (size > mySplitPane.getDividerSize() && location >= 0) {
        myProportion = Math.max(0f, Math.min(1f, location / (float)(size - mySplitPane.getDividerSize())));
      }
    });
    add(mySplitPane, BorderLayout.CENTER);
  }

  public boolean isVertical() {
    return mySplitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
  }

  public void setFirstComponent(JComponent component) {
    mySplitPane.setLeftComponent(component);
  }

  public void setSecondComponent(JComponent component) {
    mySplitPane.setRightComponent(component);
  }

  public JComponent getFirstComponent() {
    return (JComponent)mySplitPane.getLeftComponent();
  }

  public JComponent getSecondComponent() {
    return (JComponent)mySplitPane.getRightComponent();
  }

  public float getProportion() {
    return myProportion;
  }

  /**
   * Any value is accepted here and in the constructor, whereas the platform's Splitter throws
   * IllegalArgumentException for a proportion outside 0 to 1.
   */
  public void setProportion(float proportion) {
    myProportion = proportion;
    mySplitPane.setResizeWeight(proportion);
    if (mySplitPane.getWidth() > 0 || mySplitPane.getHeight() > 0) mySplitPane.setDividerLocation((double)proportion);
  }

  @Override
  public void doLayout() {
    super.doLayout();
    mySplitPane.doLayout();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    SwingUtilities.invokeLater(() -> mySplitPane.setDividerLocation((double)myProportion));
  }

  public void setDividerWidth(int width) {
    mySplitPane.setDividerSize(width);
  }

  public int getDividerWidth() {
    return mySplitPane.getDividerSize();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.components;

import com.intellij.openapi.Disposable;

import javax.swing.*;
import java.awt.*;

/**
 * A panel whose children go into a content panel; while loading, a "Loading..." text is shown over
 * the content.
 */
public class JBLoadingPanel extends JPanel {
  private final JPanel myContent;
  private final JPanel myOverlay = new JPanel(new GridBagLayout());
  private final JLabel myLoadingLabel = new JLabel("Loading...");
  private boolean myLoading;
  private boolean myInitialized;

  /**
   * The parent disposable is ignored in this stub; the platform panel uses it as the parent of its
   * loading decorator.
   */
  public JBLoadingPanel(LayoutManager manager, Disposable parent) {
    super(null);
    setLayout(new LayoutManager() {
      @Override public void addLayoutComponent(String name, Component comp) { }
      @Override public void removeLayoutComponent(Component comp) { }
      @Override public Dimension preferredLayoutSize(Container parent) { return myContent.getPreferredSize(); }
      @Override public Dimension minimumLayoutSize(Container parent) { return myContent.getMinimumSize(); }
      @Override public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        Rectangle bounds = new Rectangle(insets.left, insets.top, parent.getWidth() - insets.left - insets.right,
                                         parent.getHeight() - insets.top - insets.bottom);
        myOverlay.setBounds(bounds);
        myContent.setBounds(bounds);
      }
    });
    myContent = new JPanel(manager);
    myOverlay.setOpaque(false);
    myOverlay.add(myLoadingLabel);
    myOverlay.setVisible(false);
    super.addImpl(myOverlay, null, -1);
    super.addImpl(myContent, null, -1);
    myInitialized = true;
  }

  public JPanel getContentPanel() {
    return myContent;
  }

  @Override
  public boolean isOptimizedDrawingEnabled() {
    return false;
  }

  @Override
  protected void addImpl(Component comp, Object constraints, int index) {
    if (!myInitialized) super.addImpl(comp, constraints, index);
    else myContent.add(comp, constraints, index);
  }

  @Override
  public void remove(Component comp) {
    if (comp == myContent || comp == myOverlay) super.remove(comp);
    else myContent.remove(comp);
  }

  @Override
  public void removeAll() {
    myContent.removeAll();
  }

  public void setLoadingText(String text) {
    myLoadingLabel.setText(text);
  }

  public String getLoadingText() {
    return myLoadingLabel.getText();
  }

  /**
   * Here the overlay is only a plain text label, with none of the animated loading icon that the
   * platform panel shows.
   */
  public void startLoading() {
    myLoading = true;
    myOverlay.setVisible(true);
    repaint();
  }

  public void stopLoading() {
    myLoading = false;
    myOverlay.setVisible(false);
    repaint();
  }

  public boolean isLoading() {
    return myLoading;
  }
}

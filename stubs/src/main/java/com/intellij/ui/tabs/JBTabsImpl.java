// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.tabs;

import javax.swing.*;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/** {@link JBTabs} over a JTabbedPane. */
public class JBTabsImpl extends JPanel implements JBTabs {
  private final JTabbedPane myTabbedPane = new JTabbedPane();
  private final List<TabInfo> myTabs = new ArrayList<>();

  public JBTabsImpl() {
    super(new BorderLayout());
    add(myTabbedPane, BorderLayout.CENTER);
  }

  @Override
  public TabInfo addTab(TabInfo info) {
    myTabs.add(info);
    myTabbedPane.addTab(info.getText(), info.getIcon(), info.getComponent(), info.getTooltipText());
    return info;
  }

  @Override
  public void removeTab(TabInfo info) {
    int index = myTabs.indexOf(info);
    if (index < 0) return;
    myTabs.remove(index);
    myTabbedPane.removeTabAt(index);
  }

  @Override
  public List<TabInfo> getTabs() {
    return new ArrayList<>(myTabs);
  }

  @Override
  public TabInfo getSelectedInfo() {
    int index = myTabbedPane.getSelectedIndex();
    return index < 0 || index >= myTabs.size() ? null : myTabs.get(index);
  }

  @Override
  public void select(TabInfo info, boolean requestFocus) {
    int index = myTabs.indexOf(info);
    if (index < 0) return;
    myTabbedPane.setSelectedIndex(index);
    if (requestFocus) info.getComponent().requestFocusInWindow();
  }

  @Override
  public TabInfo getTargetInfo() {
    // This is always the selected tab here, while the platform first gives the tab whose popup is
    // showing.
    return getSelectedInfo();
  }

  @Override
  public TabInfo getCurrentTarget() {
    return getSelectedInfo();
  }

  @Override
  public JComponent getComponent() {
    return this;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.tabs;

import javax.swing.JComponent;
import java.util.List;

/** Tabs over components. */
public interface JBTabs {
  TabInfo addTab(TabInfo info);

  void removeTab(TabInfo info);

  List<TabInfo> getTabs();

  TabInfo getSelectedInfo();

  void select(TabInfo info, boolean requestFocus);

  /** The tab a popup or an action is about: the selected one. */
  TabInfo getTargetInfo();

  TabInfo getCurrentTarget();

  JComponent getComponent();
}

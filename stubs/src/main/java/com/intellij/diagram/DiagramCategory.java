// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import javax.swing.Icon;

/** A kind of node content (such as properties) that can be shown or hidden. */
public class DiagramCategory {
  private final String myName;
  private final Icon myIcon;
  private final boolean myEnabledByDefault;
  private final boolean myNodeCategory;

  public DiagramCategory(String name, Icon icon, boolean enabledByDefault) {
    this(name, icon, enabledByDefault, false);
  }

  /** A node category stands for whole nodes (such as superclasses) rather than for items in nodes. */
  public DiagramCategory(String name, Icon icon, boolean enabledByDefault, boolean nodeCategory) {
    myName = name;
    myIcon = icon;
    myEnabledByDefault = enabledByDefault;
    myNodeCategory = nodeCategory;
  }

  public String getName() {
    return myName;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public boolean isEnabledByDefault() {
    return myEnabledByDefault;
  }

  public boolean isNodeCategory() {
    return myNodeCategory;
  }

  @Override
  public String toString() {
    return myName;
  }
}

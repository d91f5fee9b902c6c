// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import com.intellij.openapi.extensions.ExtensionPointName;

/** A toolWindow entry of a descriptor: id, anchor, icon, the factory class and an optional condition class. */
public class ToolWindowEP {
  public static final ExtensionPointName<ToolWindowEP> EP_NAME = ExtensionPointName.create("com.intellij.toolWindow");

  public String id;
  public String anchor;
  public boolean secondary;
  public boolean sideTool;
  public String icon;
  public String factoryClass;
  public String conditionClass;
  public boolean canCloseContents;
}

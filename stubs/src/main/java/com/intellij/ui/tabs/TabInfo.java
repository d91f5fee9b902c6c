// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.tabs;

import javax.swing.Icon;
import javax.swing.JComponent;

/** One tab of a {@link JBTabs}: its component, text and icon. */
public final class TabInfo {
  private final JComponent myComponent;
  private String myText = "";
  private Icon myIcon;
  private String myTooltipText;
  private Object myObject;

  public TabInfo(JComponent component) {
    myComponent = component;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public String getText() {
    return myText;
  }

  public TabInfo setText(String text) {
    myText = text == null ? "" : text;
    return this;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public TabInfo setIcon(Icon icon) {
    myIcon = icon;
    return this;
  }

  public String getTooltipText() {
    return myTooltipText;
  }

  public TabInfo setTooltipText(String text) {
    myTooltipText = text;
    return this;
  }

  public Object getObject() {
    return myObject;
  }

  public TabInfo setObject(Object object) {
    myObject = object;
    return this;
  }
}

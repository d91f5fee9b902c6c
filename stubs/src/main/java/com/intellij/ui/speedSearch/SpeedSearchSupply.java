// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.speedSearch;

import com.intellij.ui.SpeedSearchComparator;

import javax.swing.JComponent;

/** The typed search of a list, table or tree, as the component carries it. */
public abstract class SpeedSearchSupply {
  public static final String SPEED_SEARCH_COMPONENT_MARKER = "SpeedSearchSupply";

  public static SpeedSearchSupply getSupply(JComponent component) {
    Object supply = component.getClientProperty(SPEED_SEARCH_COMPONENT_MARKER);
    return supply instanceof SpeedSearchSupply ? (SpeedSearchSupply)supply : null;
  }

  public abstract String getEnteredPrefix();

  public abstract boolean isPopupActive();

  public abstract SpeedSearchComparator getComparator();
}

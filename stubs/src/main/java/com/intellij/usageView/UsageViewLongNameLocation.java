// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.usageView;

import com.intellij.psi.ElementDescriptionLocation;

/** The long (qualified) name of an element, as a usage view shows it. */
public class UsageViewLongNameLocation extends ElementDescriptionLocation {
  public static final UsageViewLongNameLocation INSTANCE = new UsageViewLongNameLocation();

  private UsageViewLongNameLocation() {
  }
}

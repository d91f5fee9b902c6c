// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import com.intellij.pom.Navigatable;

public class OpenSourceUtil {
  public static void navigate(Navigatable... navigatables) {
    navigate(true, navigatables);
  }

  /** Navigates to each target that can be navigated to. */
  public static void navigate(boolean requestFocus, Navigatable... navigatables) {
    if (navigatables == null) return;
    for (Navigatable navigatable : navigatables) {
      if (navigatable != null && navigatable.canNavigate()) navigatable.navigate(requestFocus);
    }
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.update;

import java.util.Arrays;

public class ComparableObjectCheck {
  public static boolean equals(ComparableObject me, Object him) {
    if (me == him) return true;
    if (!(him instanceof ComparableObject) || him.getClass() != me.getClass()) return false;
    Object[] mine = me.getEqualityObjects();
    Object[] his = ((ComparableObject)him).getEqualityObjects();
    if (mine.length == 0 || his.length == 0) return false;
    return Arrays.equals(mine, his);
  }

  /** The hash of the equality objects; the given hash stands when there are none. */
  public static int hashCode(ComparableObject me, int superCode) {
    Object[] objects = me.getEqualityObjects();
    if (objects.length == 0) return superCode;
    return Arrays.hashCode(objects);
  }
}

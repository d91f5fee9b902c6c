// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import org.jetbrains.annotations.NotNull;

/** A class, with the methods it declares. */
public interface UClass extends UElement {
  @NotNull
  UMethod[] getMethods();
}

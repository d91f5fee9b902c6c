// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.facet;

import org.jetbrains.annotations.NotNull;

/** The identity of a facet type. */
public final class FacetTypeId<F extends Facet> {
  private final String myDebugName;

  public FacetTypeId(@NotNull String debugName) {
    myDebugName = debugName;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}

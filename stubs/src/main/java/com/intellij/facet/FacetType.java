// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.facet;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

/** A kind of facet (registered on com.intellij.facetType by the plug-ins that give facets). */
public abstract class FacetType<F extends Facet> {
  public static final ExtensionPointName<FacetType> EP_NAME = ExtensionPointName.create("com.intellij.facetType");

  private final FacetTypeId<F> myId;
  private final String myStringId;
  private final String myPresentableName;

  protected FacetType(@NotNull FacetTypeId<F> id, @NotNull String stringId, @NotNull String presentableName) {
    myId = id;
    myStringId = stringId;
    myPresentableName = presentableName;
  }

  @NotNull
  public final FacetTypeId<F> getId() {
    return myId;
  }

  @NotNull
  public final String getStringId() {
    return myStringId;
  }

  @NotNull
  public String getPresentableName() {
    return myPresentableName;
  }
}

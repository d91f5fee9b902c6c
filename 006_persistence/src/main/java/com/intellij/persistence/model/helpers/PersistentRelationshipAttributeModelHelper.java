package com.intellij.persistence.model.helpers;

import org.jetbrains.annotations.Nullable;

/**
 * How a relationship attribute is mapped.
 */
public interface PersistentRelationshipAttributeModelHelper {
  /**
   * True on the side that names the owning side with mappedBy.
   */
  boolean isInverseSide();

  /**
   * The attribute of the other side named by mappedBy, if any.
   */
  @Nullable
  String getMappedByAttributeName();
}

package com.intellij.persistence.facet;

/**
 * Marks the facet types whose facets are persistence facets.
 */
public interface PersistenceFacetType {
}

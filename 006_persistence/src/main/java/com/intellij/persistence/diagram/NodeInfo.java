/*
 * Holds one diagram node: the entity, its display name and an id, plus optional embedded edges to
 * other entities.
 */
package com.intellij.persistence.diagram;

import com.intellij.openapi.util.Pair;

import java.util.Collection;
import java.util.LinkedHashSet;

class NodeInfo<Entity> {
  final Entity entity;
  final String objectName;
  final String uniqueId;
  /**
   * Stays null until the first non-null target is added; the linked set keeps insertion order and
   * drops a repeated pair of type and target.
   */
  Collection<Pair<EdgeInfo.EdgeType, Entity>> embeddedEdges;

  public NodeInfo(final Entity entity, final String objectName, String uniqueId) {
    // The name must not be null because equals and hashCode dereference it.
    assert objectName != null;
    this.entity = entity;
    this.objectName = objectName;
    this.uniqueId = uniqueId;
  }

  public void addEmbeddedInfo(final EdgeInfo.EdgeType type, final Entity target) {
    if (target == null) return;
    if (embeddedEdges == null) embeddedEdges = new LinkedHashSet<Pair<EdgeInfo.EdgeType, Entity>>();
    embeddedEdges.add(Pair.<EdgeInfo.EdgeType, Entity>create(type, target));
  }

  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final NodeInfo info = (NodeInfo)o;

    // Identity rests on uniqueId and objectName only, and the entity is not compared; hashCode
    // uses the same two fields, so equal nodes hash alike.
    if (!uniqueId.equals(info.uniqueId)) return false;
    if (!objectName.equals(info.objectName)) return false;

    return true;
  }

  public int hashCode() {
    int result = objectName.hashCode();
    result = 31 * result + uniqueId.hashCode();
    return result;
  }
}

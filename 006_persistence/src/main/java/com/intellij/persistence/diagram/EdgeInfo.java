package com.intellij.persistence.diagram;

/**
 * Graph edge payload: its kind, its nodes, and the attribute at each end (the source attribute of
 * a relation or embedding, the inverse side of a bidirectional relation). Equal payloads stand for
 * one edge.
 */
class EdgeInfo<Entity, Attribute> {
  enum EdgeType {
    RELATION, INHERITANCE, EMBEDDING, EMBEDDING_ID
  }

  final EdgeType type;
  final NodeInfo<Entity> sourceNode;
  final NodeInfo<Entity> targetNode;
  final Attribute source;
  final Attribute target;

  public EdgeInfo(final EdgeType type,
                  final NodeInfo<Entity> sourceNode,
                  final NodeInfo<Entity> targetNode,
                  final Attribute source,
                  final Attribute target) {
    this.type = type;
    this.sourceNode = sourceNode;
    this.targetNode = targetNode;
    this.source = source;
    this.target = target;
  }

  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final EdgeInfo info = (EdgeInfo)o;

    if (type != info.type) return false;
    if (!sourceNode.equals(info.sourceNode)) return false;
    if (!targetNode.equals(info.targetNode)) return false;
    if (source != null ? !source.equals(info.source) : info.source != null) return false;
    if (target != null ? !target.equals(info.target) : info.target != null) return false;

    return true;
  }

  public int hashCode() {
    int result = type.hashCode();
    result = 31 * result + sourceNode.hashCode();
    result = 31 * result + targetNode.hashCode();
    result = 31 * result + (source != null ? source.hashCode() : 0);
    result = 31 * result + (target != null ? target.hashCode() : 0);
    return result;
  }
}

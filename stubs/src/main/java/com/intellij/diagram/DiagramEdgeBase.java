// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

import java.awt.Color;

/** The base of edges: the nodes and the relationship given, no anchors and no name. */
public abstract class DiagramEdgeBase<T> implements DiagramEdge<T> {
  private final DiagramNode<T> mySource;
  private final DiagramNode<T> myTarget;
  private final DiagramRelationshipInfo myRelationship;

  protected DiagramEdgeBase(DiagramNode<T> source, DiagramNode<T> target, @NotNull DiagramRelationshipInfo relationship) {
    mySource = source;
    myTarget = target;
    myRelationship = relationship;
  }

  @NotNull
  @Override
  public DiagramNode<T> getSource() {
    return mySource;
  }

  @NotNull
  @Override
  public DiagramNode<T> getTarget() {
    return myTarget;
  }

  @NotNull
  @Override
  public DiagramRelationshipInfo getRelationship() {
    return myRelationship;
  }

  @Override
  public String getName() {
    return "";
  }

  /** The item of the source node the edge starts at, if any. */
  public Object getSourceAnchor() {
    return null;
  }

  public Object getTargetAnchor() {
    return null;
  }

  public Color getAnchorColor() {
    return null;
  }
}

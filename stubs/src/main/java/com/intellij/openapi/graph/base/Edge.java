// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.base;

/** An edge of a graph, from its source node to its target node. */
public final class Edge {
  private final Graph myGraph;
  private final Node mySource;
  private final Node myTarget;

  public Edge(Graph graph, Node source, Node target) {
    myGraph = graph;
    mySource = source;
    myTarget = target;
  }

  public Graph getGraph() {
    return myGraph;
  }

  public Node source() {
    return mySource;
  }

  public Node target() {
    return myTarget;
  }
}

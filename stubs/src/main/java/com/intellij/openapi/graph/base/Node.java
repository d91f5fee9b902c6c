// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.base;

/** A node of a graph; the graph knows what it stands for and how it is drawn. */
public final class Node {
  private final Graph myGraph;

  public Node(Graph graph) {
    myGraph = graph;
  }

  public Graph getGraph() {
    return myGraph;
  }
}

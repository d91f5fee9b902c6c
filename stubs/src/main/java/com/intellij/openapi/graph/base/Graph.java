// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.base;

/** A directed graph of nodes and edges. */
public interface Graph {
  Node[] getNodeArray();

  Edge[] getEdgeArray();
}

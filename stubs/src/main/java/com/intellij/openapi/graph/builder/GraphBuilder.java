// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.project.Project;

/**
 * Keeps a graph and its view in step with a data model (the nodes and edges the model computes)
 * and a presentation model (how they are drawn and what actions they offer).
 */
public interface GraphBuilder<N, E> extends Disposable {
  /** The data id under which a graph view gives its builder to actions. */
  String DATA_KEY = "GraphBuilder";

  Project getProject();

  Graph2D getGraph();

  Graph2DView getView();

  GraphDataModel<N, E> getGraphDataModel();

  GraphPresentationModel<N, E> getGraphPresentationModel();

  /** Reads the data model and shows its view: customizes the view, builds the graph and lays it out. */
  void initialize();

  /** Builds the graph anew from the data model's nodes and edges. */
  void updateGraph();

  /** Asks the presentation model anew how each node and edge is drawn. */
  void updateRealizers(boolean updateSizes);

  N getNodeObject(Node node);

  E getEdgeObject(Edge edge);

  Node getNode(N nodeObject);

  Edge getEdge(E edgeObject);

  String getNodeName(Node node);
}

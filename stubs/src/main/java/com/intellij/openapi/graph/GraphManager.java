// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph;

import com.intellij.openapi.graph.layout.orthogonal.DirectedOrthogonalLayouter;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.PolyLineEdgeRealizer;

/** Makes the parts of graphs. */
public class GraphManager {
  private static final GraphManager ourInstance = new GraphManager();

  public static GraphManager getGraphManager() {
    return ourInstance;
  }

  public Graph2D createGraph2D() {
    return new Graph2D();
  }

  public Graph2DView createGraph2DView() {
    return new Graph2DView();
  }

  public PolyLineEdgeRealizer createPolyLineEdgeRealizer() {
    return new PolyLineEdgeRealizer();
  }

  public DirectedOrthogonalLayouter createDirectedOrthogonalLayouter() {
    return new DirectedOrthogonalLayouter();
  }
}

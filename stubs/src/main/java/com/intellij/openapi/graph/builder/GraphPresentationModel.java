// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.view.EdgeLabel;
import com.intellij.openapi.graph.view.EdgeRealizer;
import com.intellij.openapi.graph.view.EditMode;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeRealizer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How the nodes and edges of a graph are drawn, what their tooltips say and what actions they offer. */
public abstract class GraphPresentationModel<N, E> {
  private GraphBuilder<N, E> myBuilder;
  private boolean myShowEdgeLabels = true;

  public GraphBuilder<N, E> getGraphBuilder() {
    return myBuilder;
  }

  public void setGraphBuilder(GraphBuilder<N, E> builder) {
    myBuilder = builder;
  }

  @NotNull
  public abstract NodeRealizer getNodeRealizer(N node);

  @NotNull
  public abstract EdgeRealizer getEdgeRealizer(E edge);

  @Nullable
  public String getNodeTooltip(@Nullable N node) {
    return null;
  }

  @Nullable
  public String getEdgeTooltip(@Nullable E edge) {
    return null;
  }

  /** Called on a double click on the node; true when it did something. */
  public boolean editNode(N node) {
    return false;
  }

  public boolean editEdge(E edge) {
    return false;
  }

  /** The labels of an edge; by default, while labels are shown, its name. */
  public EdgeLabel[] getEdgeLabels(E edge, String edgeName) {
    if (!isShowEdgeLabels() || edgeName == null || edgeName.isEmpty()) return new EdgeLabel[0];
    return new EdgeLabel[]{new EdgeLabel(edgeName)};
  }

  /** The context menu of a node. */
  public DefaultActionGroup getNodeActionGroup(N node) {
    return new DefaultActionGroup();
  }

  public DefaultActionGroup getEdgeActionGroup(E edge) {
    return new DefaultActionGroup();
  }

  /** The context menu of the empty space. */
  public DefaultActionGroup getPaperActionGroup() {
    return new DefaultActionGroup();
  }

  /** Called when the view is set up. */
  public void customizeSettings(Graph2DView view, EditMode editMode) {
  }

  public boolean isShowEdgeLabels() {
    return myShowEdgeLabels;
  }

  public void setShowEdgeLabels(boolean show) {
    myShowEdgeLabels = show;
  }

  public boolean isAutoRotateLabels() {
    return false;
  }

  /** What lays the graph out. */
  @NotNull
  public Layouter getDefaultLayouter() {
    return GraphManager.getGraphManager().createDirectedOrthogonalLayouter();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder.components;

import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.base.Graph;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.builder.GraphPresentationModel;
import com.intellij.openapi.graph.builder.renderer.BasicNodeCellRenderer;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.graph.view.EdgeLabel;
import com.intellij.openapi.graph.view.EdgeRealizer;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeRealizer;
import org.jetbrains.annotations.NotNull;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import java.awt.Color;

/** A presentation that draws nodes as boxes with their names and edges as plain lines. */
public class BasicGraphPresentationModel<N, E> extends GraphPresentationModel<N, E> {
  public static final EdgeLabel[] EMPTY_LABELS = new EdgeLabel[0];

  private Graph myGraph;

  public BasicGraphPresentationModel(Graph graph) {
    myGraph = graph;
  }

  public Graph getGraph() {
    return myGraph;
  }

  public void setGraph(Graph graph) {
    myGraph = graph;
  }

  @NotNull
  @Override
  public NodeRealizer getNodeRealizer(N node) {
    GraphBuilder<N, E> builder = getGraphBuilder();
    return GraphViewUtil.createNodeRealizer("Basic", new BasicNodeCellRenderer(() -> 0) {
      @Override
      protected JComponent getRendererComponent(Graph2DView view, NodeRealizer realizer, Object value, boolean selected) {
        JLabel label = new JLabel(builder == null ? String.valueOf(node) : builder.getNodeName(realizer.getNode()));
        label.setOpaque(true);
        label.setBackground(new Color(0xFF, 0xF5, 0xCC));
        label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                                                           BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        return label;
      }
    });
  }

  @NotNull
  @Override
  public EdgeRealizer getEdgeRealizer(E edge) {
    return GraphManager.getGraphManager().createPolyLineEdgeRealizer();
  }

  /** A label with the text, in the middle of the edge. */
  public EdgeLabel createLabel(String text) {
    return new EdgeLabel(text == null ? "" : text);
  }
}

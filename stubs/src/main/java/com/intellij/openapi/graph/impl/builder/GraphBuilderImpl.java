// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.impl.builder;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.graph.GraphUtil;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.builder.GraphDataModel;
import com.intellij.openapi.graph.builder.GraphPresentationModel;
import com.intellij.openapi.graph.builder.NodesGroup;
import com.intellij.openapi.graph.view.EdgeLabel;
import com.intellij.openapi.graph.view.EdgeRealizer;
import com.intellij.openapi.graph.view.EditMode;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeCellRenderer;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.graph.view.hierarchy.GroupNodeRealizer;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The builder: on each update the graph gets a node for each node of the data model (one node per
 * equal node object, kept with its place across updates, sized to what it shows) and an edge for each
 * edge whose ends are there; new nodes make the graph be laid out anew. The view gives this builder to actions, shows
 * the presentation's tooltips and context menus, and edits a node or edge on a double click.
 */
public class GraphBuilderImpl<N, E> implements GraphBuilder<N, E> {
  private final Project myProject;
  private final Graph2D myGraph;
  private final Graph2DView myView;
  private final GraphDataModel<N, E> myDataModel;
  private final GraphPresentationModel<N, E> myPresentationModel;
  private final EditMode myEditMode = new EditMode();
  private final Map<N, Node> myNodes = new LinkedHashMap<>();
  private final Map<Node, N> myNodeObjects = new HashMap<>();
  private final Map<E, Edge> myEdges = new LinkedHashMap<>();
  private final Map<Edge, E> myEdgeObjects = new HashMap<>();

  public GraphBuilderImpl(Project project, Graph2D graph, Graph2DView view, GraphDataModel<N, E> dataModel,
                          GraphPresentationModel<N, E> presentationModel) {
    myProject = project;
    myGraph = graph;
    myView = view;
    myDataModel = dataModel;
    myPresentationModel = presentationModel;
    myView.setGraph2D(graph);
    myView.addDataProvider(dataId -> DATA_KEY.equals(dataId) ? this : null);
    myView.setToolTipSource(this::getTooltip);
    myView.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) edit(myView.toGraph(e.getPoint()));
      }

      @Override
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) showPopup(e);
      }
    });
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public Graph2D getGraph() {
    return myGraph;
  }

  @Override
  public Graph2DView getView() {
    return myView;
  }

  @Override
  public GraphDataModel<N, E> getGraphDataModel() {
    return myDataModel;
  }

  @Override
  public GraphPresentationModel<N, E> getGraphPresentationModel() {
    return myPresentationModel;
  }

  @Override
  public void initialize() {
    myPresentationModel.customizeSettings(myView, myEditMode);
    updateGraph();
    GraphUtil.updateGraphLayout(this);
  }

  @Override
  public void updateGraph() {
    Map<N, Node> oldNodes = new LinkedHashMap<>(myNodes);
    myNodes.clear();
    myNodeObjects.clear();
    boolean added = false;
    for (N object : new ArrayList<>(myDataModel.getNodes())) {
      Node node = oldNodes.remove(object);
      boolean isNew = node == null || !myGraph.contains(node);
      if (isNew) node = myGraph.createNode();
      myNodes.put(object, node);
      myNodeObjects.put(node, object);
      if (isNew) {
        createNodeRealizer(object, null);
        added = true;
      }
      else {
        // what the node shows may have changed: it is sized anew, in its place
        createNodeRealizer(object, myGraph.getRealizer(node));
      }
    }
    for (Node stale : oldNodes.values()) myGraph.removeNode(stale);
    for (Edge edge : myGraph.getEdgeArray()) myGraph.removeEdge(edge);
    myEdges.clear();
    myEdgeObjects.clear();
    for (E object : new ArrayList<>(myDataModel.getEdges())) {
      Node source = myNodes.get(myDataModel.getSourceNode(object));
      Node target = myNodes.get(myDataModel.getTargetNode(object));
      if (source == null || target == null) continue;
      Edge edge = myGraph.createEdge(source, target, createEdgeRealizer(object));
      myEdges.put(object, edge);
      myEdgeObjects.put(edge, object);
    }
    updateGroups();
    if (added && myNodes.size() > 0) GraphUtil.updateGraphLayout(this);
    myView.updateView();
  }

  private void updateGroups() {
    myGraph.removeGroups();
    Map<NodesGroup, List<Node>> groups = new IdentityHashMap<>();
    for (Map.Entry<N, Node> entry : myNodes.entrySet()) {
      NodesGroup group = myDataModel.getGroup(entry.getKey());
      if (group != null) groups.computeIfAbsent(group, g -> new ArrayList<>()).add(entry.getValue());
    }
    for (Map.Entry<NodesGroup, List<Node>> entry : groups.entrySet()) {
      GroupNodeRealizer realizer = entry.getKey().getGroupNodeRealizer();
      if (realizer != null) myGraph.addGroup(realizer, entry.getValue());
    }
  }

  /** The presentation's realizer for the node, as large as its renderer's component wants, at the old one's place. */
  private NodeRealizer createNodeRealizer(N object, NodeRealizer old) {
    NodeRealizer realizer = myPresentationModel.getNodeRealizer(object);
    Node node = myNodes.get(object);
    if (node != null) myGraph.setRealizer(node, realizer);
    NodeCellRenderer renderer = realizer.getCellRenderer();
    if (renderer != null && node != null) {
      JComponent component = renderer.getNodeCellRendererComponent(myView, realizer, object, false);
      Dimension size = component.getPreferredSize();
      realizer.setSize(Math.max(size.width, 20), Math.max(size.height, 16));
    }
    if (old != null) realizer.setCenter(old.getCenterX(), old.getCenterY());
    return realizer;
  }

  private EdgeRealizer createEdgeRealizer(E object) {
    EdgeRealizer realizer = myPresentationModel.getEdgeRealizer(object);
    for (EdgeLabel label : myPresentationModel.getEdgeLabels(object, myDataModel.getEdgeName(object))) realizer.addLabel(label);
    return realizer;
  }

  @Override
  public void updateRealizers(boolean updateSizes) {
    for (Map.Entry<N, Node> entry : myNodes.entrySet()) {
      NodeRealizer old = myGraph.getRealizer(entry.getValue());
      NodeRealizer realizer = createNodeRealizer(entry.getKey(), old);
      if (!updateSizes) {
        realizer.setSize(old.getWidth(), old.getHeight());
        realizer.setLocation(old.getX(), old.getY());
      }
    }
    for (Map.Entry<E, Edge> entry : myEdges.entrySet()) myGraph.setRealizer(entry.getValue(), createEdgeRealizer(entry.getKey()));
    myView.updateView();
  }

  @Override
  public N getNodeObject(Node node) {
    return myNodeObjects.get(node);
  }

  @Override
  public E getEdgeObject(Edge edge) {
    return myEdgeObjects.get(edge);
  }

  @Override
  public Node getNode(N nodeObject) {
    return myNodes.get(nodeObject);
  }

  @Override
  public Edge getEdge(E edgeObject) {
    return myEdges.get(edgeObject);
  }

  @Override
  public String getNodeName(Node node) {
    N object = getNodeObject(node);
    return object == null ? "" : myDataModel.getNodeName(object);
  }

  private String getTooltip(Point2D point) {
    Node node = myView.getNodeAt(point.getX(), point.getY());
    if (node != null) return myPresentationModel.getNodeTooltip(getNodeObject(node));
    Edge edge = myView.getEdgeAt(point.getX(), point.getY());
    return edge == null ? null : myPresentationModel.getEdgeTooltip(getEdgeObject(edge));
  }

  private void edit(Point2D point) {
    Node node = myView.getNodeAt(point.getX(), point.getY());
    if (node != null) {
      myPresentationModel.editNode(getNodeObject(node));
      return;
    }
    Edge edge = myView.getEdgeAt(point.getX(), point.getY());
    if (edge != null) myPresentationModel.editEdge(getEdgeObject(edge));
  }

  private void showPopup(MouseEvent e) {
    Point2D point = myView.toGraph(e.getPoint());
    Node node = myView.getNodeAt(point.getX(), point.getY());
    Edge edge = node == null ? myView.getEdgeAt(point.getX(), point.getY()) : null;
    ActionGroup group = node != null ? myPresentationModel.getNodeActionGroup(getNodeObject(node))
                        : edge != null ? myPresentationModel.getEdgeActionGroup(getEdgeObject(edge))
                        : myPresentationModel.getPaperActionGroup();
    ActionManager.getInstance().createActionPopupMenu("Graph", group).getComponent().show(myView, e.getX(), e.getY());
  }

  @Override
  public void dispose() {
    myDataModel.dispose();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.diagram.extras.EditEdgeHandler;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.builder.components.BasicGraphPresentationModel;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.graph.view.Arrow;
import com.intellij.openapi.graph.view.EdgeLabel;
import com.intellij.openapi.graph.view.EdgeRealizer;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.graph.view.PolyLineEdgeRealizer;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * How a diagram is drawn: nodes as the provider's node components, edges with the heads, labels and
 * colour of their relationship (its start arrow and from label at the edge's target end, its end
 * arrow and to label at the source end); the empty space's menu switches the content categories on and off
 * (the data model is computed anew then).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DiagramPresentationModel extends BasicGraphPresentationModel<DiagramNode, DiagramEdge> {
  private final DiagramProvider myProvider;
  private final DiagramState myState = new DiagramState();
  private final Map<NodeRealizer, JPanel> myWrappers = new WeakHashMap<>();

  public DiagramPresentationModel(@NotNull DiagramProvider<?> provider) {
    super(null);
    myProvider = provider;
    for (DiagramCategory category : categories()) {
      if (category.isEnabledByDefault()) myState.setCategoryEnabled(category, true);
    }
  }

  private List<DiagramCategory> categories() {
    Set<DiagramCategory> result = new LinkedHashSet<>(List.of(myProvider.getNodeContentManager().getContentCategories()));
    result.addAll(List.of(myProvider.getRelationshipManager().getContentCategories()));
    return new ArrayList<>(result);
  }

  /** What the diagram shows now. */
  @NotNull
  public DiagramState getPresentation() {
    return myState;
  }

  public DiagramBuilder getDiagramBuilder() {
    return (DiagramBuilder)getGraphBuilder();
  }

  @NotNull
  @Override
  public NodeRealizer getNodeRealizer(DiagramNode node) {
    return GraphViewUtil.createNodeRealizer(myProvider.getID(), (Graph2DView view, NodeRealizer realizer, Object value, boolean selected) -> {
      JPanel wrapper = myWrappers.computeIfAbsent(realizer, r -> new JPanel());
      DiagramNode current = getDiagramBuilder().getNodeObject(realizer.getNode());
      JComponent component = myProvider.getExtras().createNodeComponent(current == null ? node : current, getDiagramBuilder(), null, wrapper);
      return component;
    });
  }

  @NotNull
  @Override
  public EdgeRealizer getEdgeRealizer(DiagramEdge edge) {
    PolyLineEdgeRealizer realizer = GraphManager.getGraphManager().createPolyLineEdgeRealizer();
    if (edge == null) return realizer;
    realizer.setLineColor(myProvider.getColorManager().getEdgeColor(edge));
    DiagramRelationshipInfo relationship = edge.getRelationship();
    realizer.setTargetArrow(arrow(relationship.getStartArrow()));
    realizer.setSourceArrow(arrow(relationship.getEndArrow()));
    return realizer;
  }

  private static Arrow arrow(Shape shape) {
    if (shape == DiagramRelationshipInfo.STANDARD) return Arrow.STANDARD;
    if (shape == DiagramRelationshipInfo.DELTA) return Arrow.DELTA;
    if (shape == DiagramRelationshipInfo.WHITE_DELTA) return Arrow.WHITE_DELTA;
    if (shape == DiagramRelationshipInfo.DIAMOND) return Arrow.DIAMOND;
    return Arrow.NONE;
  }

  @Override
  public EdgeLabel[] getEdgeLabels(DiagramEdge edge, String edgeName) {
    List<EdgeLabel> labels = new ArrayList<>();
    DiagramRelationshipInfo relationship = edge.getRelationship();
    if (isShowEdgeLabels()) {
      addLabel(labels, relationship.getFromLabel(), EdgeLabel.THEAD);
      addLabel(labels, relationship.getToLabel(), EdgeLabel.SHEAD);
    }
    addLabel(labels, relationship.getLabel(), EdgeLabel.CENTER);
    return labels.toArray(new EdgeLabel[0]);
  }

  private static void addLabel(List<EdgeLabel> labels, String text, byte position) {
    if (text == null || text.isEmpty()) return;
    EdgeLabel label = new EdgeLabel(text);
    label.setModel(EdgeLabel.SIX_POS);
    label.setPosition(position);
    labels.add(label);
  }

  @Override
  public String getNodeTooltip(DiagramNode node) {
    if (node == null) return null;
    String tooltip = myProvider.getElementManager().getNodeTooltip(node.getIdentifyingElement());
    return tooltip != null ? tooltip : node.getTooltip();
  }

  @Override
  public String getEdgeTooltip(DiagramEdge edge) {
    return edge == null ? null : edge.getName();
  }

  @Override
  public boolean editEdge(DiagramEdge edge) {
    EditEdgeHandler handler = myProvider.getExtras().getEditEdgeHandler();
    return handler != null && handler.doEdit(edge, this);
  }

  @Override
  public DefaultActionGroup getPaperActionGroup() {
    DefaultActionGroup group = super.getPaperActionGroup();
    for (DiagramCategory category : categories()) {
      group.add(new ToggleAction(category.getName(), null, category.getIcon()) {
        @Override
        public boolean isSelected(AnActionEvent e) {
          return myState.isCategoryEnabled(category);
        }

        @Override
        public void setSelected(AnActionEvent e, boolean state) {
          myState.setCategoryEnabled(category, state);
          getDiagramBuilder().update();
        }
      });
    }
    return group;
  }
}

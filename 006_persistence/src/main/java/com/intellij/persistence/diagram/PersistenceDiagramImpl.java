/*
 * Exposes a diagram's project, unit and selection by reading through its graph builder. Each
 * selection query first refreshes the builder's data model, then walks the selected graph nodes or
 * edges. It maps them to their node or edge info and hands valid entries to a processor that can
 * stop the walk. The single-item getters reuse these walks with a processor that records the first
 * item and stops. Selecting an entity rebuilds the graph, marks the matching nodes and scrolls the
 * view to a match that is off screen.
 */
package com.intellij.persistence.diagram;

import com.intellij.javaee.model.common.CommonModelElement;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.graph.geom.YRectangle;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.util.PairProcessor;

import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PersistenceDiagramImpl<Unit, Entity, Attribute> implements PersistenceDiagram<Unit, Entity, Attribute> {
  private final PersistenceERGraphBuilder<Unit, Entity, Attribute> myBuilder;

  public PersistenceDiagramImpl(PersistenceERGraphBuilder<Unit, Entity, Attribute> builder) {
    myBuilder = builder;
  }

  @NotNull
  public Project getProject() {
    // A null project or unit from the builder is thrown as an IllegalStateException rather than
    // returned, keeping the not-null contract.
    final Project project = myBuilder.getProject();
    if (project == null) {
      throw new IllegalStateException(
          "@NotNull method com/intellij/persistence/diagram/PersistenceDiagramImpl.getProject must not return null");
    }
    return project;
  }

  @NotNull
  public Unit getUnit() {
    final Unit unit = myBuilder.getUnit();
    if (unit == null) {
      throw new IllegalStateException(
          "@NotNull method com/intellij/persistence/diagram/PersistenceDiagramImpl.getUnit must not return null");
    }
    return unit;
  }

  @Nullable
  public Entity getSelectedEntity() {
    final Ref<Entity> ref = new Ref<Entity>();
    // Stores the first valid selected entity and returns false to end the walk; with nothing
    // selected the ref stays empty and null is returned.
    processSelectedNodes(new PairProcessor<Entity, String>() {
      public boolean process(final Entity entity, final String s) {
        ref.set(entity);
        return false;
      }
    });
    return ref.get();
  }

  @Nullable
  public Attribute getSelectedAttribute() {
    final Ref<Attribute> ref = new Ref<Attribute>();
    // Same pattern for edges: the first valid selected edge's attribute is kept, or null if none.
    processSelectedEdges(new PairProcessor<Entity, Attribute>() {
      public boolean process(final Entity entity, final Attribute attribute) {
        ref.set(attribute);
        return false;
      }
    });
    return ref.get();
  }

  /**
   * Returns false as soon as the processor does, and true once every selected node was handled;
   * nodes with no info or an invalid entity are skipped silently.
   */
  public boolean processSelectedNodes(final PairProcessor<Entity, String> pairProcessor) {
    myBuilder.ensureModelIsUpToDate();
    for (Node node : GraphViewUtil.getSelectedNodes(myBuilder.getGraph())) {
      final NodeInfo<Entity> nodeInfo = myBuilder.getNodeObject(node);
      if (nodeInfo == null) continue;
      if (!isElementValid(nodeInfo.entity)) continue;
      if (!pairProcessor.process(nodeInfo.entity, nodeInfo.objectName)) return false;
    }
    return true;
  }

  public boolean processSelectedEdges(final PairProcessor<Entity, Attribute> pairProcessor) {
    myBuilder.ensureModelIsUpToDate();
    for (Edge edge : GraphViewUtil.getSelectedEdges(myBuilder.getGraph())) {
      final EdgeInfo<Entity, Attribute> edgeInfo = myBuilder.getEdgeObject(edge);
      // Every selected edge is expected to carry edge info, unlike nodes, which are checked and
      // skipped.
      assert edgeInfo != null;
      // Validity is judged on the edge's source attribute; the processor gets the entity of the
      // source node together with that attribute.
      if (!isElementValid(edgeInfo.source)) continue;
      if (!pairProcessor.process(edgeInfo.sourceNode.entity, edgeInfo.source)) return false;
    }
    return true;
  }

  public void selectEntity(Entity entity) {
    if (entity == null) return;
    // Rebuilds the graph first so the node array reflects the current model before matching.
    myBuilder.updateGraph();
    final Graph2D graph = myBuilder.getGraph();
    for (Node n : graph.getNodeArray()) {
      final NodeInfo<Entity> nodeInfo = myBuilder.getNodeObject(n);
      assert nodeInfo != null;
      // Every node is visited: matching nodes become selected and all others are deselected, so
      // the previous selection is replaced.
      final boolean selected = entity.equals(nodeInfo.entity);
      graph.setSelected(n, selected);
      if (selected) {
        final YRectangle yRectangle = graph.getRectangle(n);
        // The node bounds are truncated to ints, and the view is centred on the node only when
        // they do not lie wholly inside the visible area.
        if (!myBuilder.getView().getVisibleRect().contains(new Rectangle((int)yRectangle.getX(), (int)yRectangle.getY(), (int)yRectangle.getWidth(), (int)yRectangle.getHeight()))) {
          myBuilder.getView().setCenter(graph.getX(n), graph.getY(n));          
        }
      }
    }
    myBuilder.getView().updateView();
  }

  static boolean isElementValid(final Object element) {
    // Objects that are not model elements count as valid, while model elements must report
    // isValid.
    return !(element instanceof CommonModelElement) || ((CommonModelElement)element).isValid();
  }


}

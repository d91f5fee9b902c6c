/*
 * Builds and owns the entity-relationship graph for one unit. It creates fresh data and
 * presentation models, wires them back to itself, and wraps itself in a diagram facade whose data
 * provider is attached to the graph view. Graph updates refresh the data model before the base
 * builder redraws. The data model also serves as the tracker that reports model changes.
 */
package com.intellij.persistence.diagram;

import com.intellij.ide.impl.TypeSafeDataProviderAdapter;
import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.graph.impl.builder.GraphBuilderImpl;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;

public class PersistenceERGraphBuilder <Unit, Entity, Attribute> extends GraphBuilderImpl<NodeInfo<Entity>, EdgeInfo<Entity, Attribute>>{
  private final Unit myUnit;
  private final PersistenceDiagramSupport<Unit, Entity, Attribute> mySupport;
  private final PersistenceDiagramImpl<Unit, Entity, Attribute> myDiagram;

  public PersistenceERGraphBuilder(Project project, Unit unit, PersistenceDiagramSupport<Unit, Entity, Attribute> support) {
    // Uses a new graph and view from the graph manager when none are given.
    this(project, unit, support, GraphManager.getGraphManager().createGraph2D(), GraphManager.getGraphManager().createGraph2DView());
  }

  public PersistenceERGraphBuilder(Project project, Unit unit, PersistenceDiagramSupport<Unit, Entity, Attribute> support, final Graph2D graph2D, final Graph2DView graph2DView) {
    super(project, graph2D, graph2DView, new PersistenceGraphDataModel<Unit, Entity, Attribute>(), new PersistencePresentationModel<Unit, Entity, Attribute>());
    myUnit = unit;
    mySupport = support;
    // The diagram must exist before the data provider is created, since the support builds the
    // provider around it.
    myDiagram = new PersistenceDiagramImpl<Unit, Entity, Attribute>(this);
    // Both models are created without a builder, so they are pointed back at this builder and
    // graph here before any update runs.
    getGraphPresentationModel().setGraph(graph2D);
    getGraphPresentationModel().setGraphBuilder(this);
    getGraphDataModel().setGraphBuilder(this);
    GraphViewUtil.addDataProvider(getView(), new TypeSafeDataProviderAdapter(support.createDataProvider(myDiagram)));
  }

  public PersistenceDiagramImpl<Unit, Entity, Attribute> getDiagram() {
    return myDiagram;
  }

  public Unit getUnit() {
    return myUnit;
  }

  public PersistenceDiagramSupport<Unit, Entity, Attribute> getSupport() {
    return mySupport;
  }

  public void updateGraph() {
    // Skipped while indexes are being rebuilt; otherwise the data model is refreshed so the base
    // rebuild draws current nodes and edges.
    if (DumbService.isDumb(getProject())) return;
    ensureModelIsUpToDate();
    super.updateGraph();
  }

  public void ensureModelIsUpToDate() {
    getGraphDataModel().updateDataModel();
  }

  public ModificationTracker getModelModificationTracker() {
    return getGraphDataModel();
  }

  public PersistenceGraphDataModel<Unit, Entity, Attribute> getGraphDataModel() {
    // The cast matches the model type the constructor passes to the superclass; the presentation
    // model getter relies on the same pairing.
    return (PersistenceGraphDataModel)super.getGraphDataModel();    
  }

  public PersistencePresentationModel<Unit, Entity, Attribute> getGraphPresentationModel() {
    return (PersistencePresentationModel)super.getGraphPresentationModel();
  }
}

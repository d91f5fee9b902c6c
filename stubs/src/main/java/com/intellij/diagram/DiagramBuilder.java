// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.GraphDataModel;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.graph.impl.builder.GraphBuilderImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows a provider's diagram of an element: the provider's data model computed anew on each
 * update, drawn by a {@link DiagramPresentationModel}. Its view (see getView) gives the actions the
 * builder and the provider's extras' data for the selected nodes.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DiagramBuilder extends GraphBuilderImpl<DiagramNode, DiagramEdge> {
  private final DiagramDataModel myDataModel;
  private final DiagramPresentationModel myPresentationModel;

  private DiagramBuilder(Project project, DiagramDataModel dataModel, DiagramPresentationModel presentationModel) {
    super(project, GraphManager.getGraphManager().createGraph2D(), GraphManager.getGraphManager().createGraph2DView(),
          new ModelAdapter(dataModel), presentationModel);
    myDataModel = dataModel;
    myPresentationModel = presentationModel;
    getView().addDataProvider(dataId -> {
      List<DiagramNode> selected = new ArrayList<>();
      for (Node node : GraphViewUtil.getSelectedNodes(getGraph())) selected.add(getNodeObject(node));
      return getProvider().getExtras().getData(dataId, selected, this);
    });
  }

  /** A builder of the provider's diagram of the element; initialize() shows it. */
  @NotNull
  public static <T> DiagramBuilder create(@NotNull Project project, @NotNull DiagramProvider<T> provider, @Nullable T element,
                                          @Nullable VirtualFile file) {
    DiagramPresentationModel presentationModel = new DiagramPresentationModel(provider);
    DiagramDataModel<T> dataModel = provider.createDataModel(project, element, file, presentationModel);
    DiagramBuilder builder = new DiagramBuilder(project, dataModel, presentationModel);
    presentationModel.setGraphBuilder(builder);
    return builder;
  }

  public DiagramDataModel getDataModel() {
    return myDataModel;
  }

  public DiagramPresentationModel getPresentationModel() {
    return myPresentationModel;
  }

  public DiagramProvider getProvider() {
    return myDataModel.getProvider();
  }

  @Override
  public void initialize() {
    myDataModel.refreshDataModel();
    super.initialize();
  }

  /** Computes the data model anew and shows it. */
  public void update() {
    myDataModel.refreshDataModel();
    updateGraph();
  }

  public void setSelected(DiagramNode node, boolean selected) {
    Node graphNode = getNode(node);
    if (graphNode != null) getGraph().setSelected(graphNode, selected);
    getView().updateView();
  }

  private static class ModelAdapter extends GraphDataModel<DiagramNode, DiagramEdge> {
    private final DiagramDataModel myModel;

    ModelAdapter(DiagramDataModel model) {
      myModel = model;
    }

    @NotNull
    @Override
    public Collection<DiagramNode> getNodes() {
      return new ArrayList<>(myModel.getNodes());
    }

    @NotNull
    @Override
    public Collection<DiagramEdge> getEdges() {
      return new ArrayList<>(myModel.getEdges());
    }

    @NotNull
    @Override
    public DiagramNode getSourceNode(DiagramEdge edge) {
      return edge.getSource();
    }

    @NotNull
    @Override
    public DiagramNode getTargetNode(DiagramEdge edge) {
      return edge.getTarget();
    }

    @NotNull
    @Override
    public String getNodeName(DiagramNode node) {
      return myModel.getNodeName(node);
    }

    @NotNull
    @Override
    public String getEdgeName(DiagramEdge edge) {
      String name = edge.getName();
      return name == null ? "" : name;
    }

    @Override
    public DiagramEdge createEdge(@NotNull DiagramNode from, @NotNull DiagramNode to) {
      return myModel.createEdge(from, to);
    }

    @Override
    public void dispose() {
      myModel.dispose();
    }
  }
}

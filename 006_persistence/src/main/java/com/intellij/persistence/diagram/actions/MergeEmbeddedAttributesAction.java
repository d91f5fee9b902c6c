package com.intellij.persistence.diagram.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.graph.GraphUtil;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.builder.actions.AbstractGraphToggleAction;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.PersistenceMessages;
import com.intellij.persistence.diagram.PersistenceGraphDataModel;

import org.jetbrains.annotations.NotNull;

/**
 * Toggles whether embeddable attributes and relations are drawn in the entities that embed them
 * instead of as embeddable nodes; shown only for persistence diagrams.
 */
public class MergeEmbeddedAttributesAction extends AbstractGraphToggleAction {

  public MergeEmbeddedAttributesAction() {
    super(null);
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    GraphBuilder builder = getBuilder(e);
    e.getPresentation().setVisible(builder != null && builder.getGraphDataModel() instanceof PersistenceGraphDataModel);
  }

  @Override
  protected boolean isSelected(final Graph2D graph, Project project, AnActionEvent event) {
    final GraphBuilder builder = getBuilder(event);
    return builder != null && builder.getGraphDataModel() instanceof PersistenceGraphDataModel &&
           ((PersistenceGraphDataModel)builder.getGraphDataModel()).isMergeEmbeddedAttributes();
  }

  @Override
  protected void setSelected(final Graph2D graph, final boolean state, Project project, AnActionEvent e) {
    final GraphBuilder builder = getBuilder(e);
    if (builder != null && builder.getGraphDataModel() instanceof PersistenceGraphDataModel) {
      ((PersistenceGraphDataModel)builder.getGraphDataModel()).setMergeEmbeddedAttributes(state);
      // The model is rebuilt with the new setting, then the graph and its layout follow it.
      builder.updateGraph();
      GraphUtil.updateGraphLayout(builder);
    }
  }

  @Override
  protected String getText(@NotNull Graph2D graph) {
    return PersistenceMessages.message("action.title.diagram.merge.embedded");
  }
}

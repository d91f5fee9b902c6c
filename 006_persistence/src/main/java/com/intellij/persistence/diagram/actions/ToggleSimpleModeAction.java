/*
 * Toggle action that switches the persistence ER diagram between simple and full node display. The
 * action is visible only when the builder's presentation model is a persistence one. Its checked
 * state reads the simple-mode flag, and toggling it writes the flag, then refreshes node realizers
 * and the layout.
 */
package com.intellij.persistence.diagram.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.graph.GraphUtil;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.builder.GraphDataModel;
import com.intellij.openapi.graph.builder.actions.AbstractGraphToggleAction;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.PersistenceMessages;
import com.intellij.persistence.diagram.PersistenceERGraphBuilder;
import com.intellij.persistence.diagram.PersistenceGraphDataModel;
import com.intellij.persistence.diagram.PersistencePresentationModel;

import org.jetbrains.annotations.NotNull;

public class ToggleSimpleModeAction extends AbstractGraphToggleAction {

  public ToggleSimpleModeAction() {
    super(null);
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    GraphBuilder builder = getBuilder(e);
    e.getPresentation().setVisible(builder != null && builder.getGraphPresentationModel() instanceof PersistencePresentationModel);
  }

  @Override
  protected boolean isSelected(final Graph2D graph, Project project, AnActionEvent event) {
    final GraphBuilder builder = getBuilder(event);
    if (builder instanceof PersistenceERGraphBuilder) {
      return ((PersistenceERGraphBuilder)builder).getGraphPresentationModel().isSimpleMode();
    }
    // Any builder other than the persistence ER builder reports the toggle as unchecked.
    return false;
  }

  @Override
  protected void setSelected(final Graph2D graph, final boolean state, Project project, AnActionEvent e) {
    final GraphBuilder builder = getBuilder(e);
    if (builder != null) {
      final GraphDataModel model = builder.getGraphDataModel();
      if (model instanceof PersistenceGraphDataModel) {
        ((PersistenceERGraphBuilder)builder).getGraphPresentationModel().setSimpleMode(state);
        // The flag is set first so that realizers are rebuilt in the new mode, and the layout runs
        // last so it works from the rebuilt node sizes.
        builder.updateRealizers(true);
        GraphUtil.updateGraphLayout(builder);
      }
    }
  }

  @Override
  protected String getText(@NotNull Graph2D graph) {
    // The title is the same for every graph and comes from the persistence message bundle.
    return PersistenceMessages.message("action.title.diagram.simple.mode");
  }
}

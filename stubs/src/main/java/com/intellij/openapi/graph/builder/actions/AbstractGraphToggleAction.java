// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.graph.builder.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A toggle over a graph: the graph given, or that of the builder whose view the action is invoked
 * from. Disabled where there is no graph.
 */
public abstract class AbstractGraphToggleAction extends ToggleAction {
  private final Graph2D myGraph;

  protected AbstractGraphToggleAction(@Nullable Graph2D graph) {
    myGraph = graph;
  }

  /** The builder of the graph view the event comes from. */
  @Nullable
  public static GraphBuilder getBuilder(@NotNull AnActionEvent e) {
    Object builder = e.getDataContext().getData(GraphBuilder.DATA_KEY);
    return builder instanceof GraphBuilder ? (GraphBuilder)builder : null;
  }

  @Nullable
  protected Graph2D getGraph(@NotNull AnActionEvent e) {
    if (myGraph != null) return myGraph;
    GraphBuilder builder = getBuilder(e);
    return builder == null ? null : builder.getGraph();
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    Graph2D graph = getGraph(e);
    return graph != null && isSelected(graph, e.getProject(), e);
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    Graph2D graph = getGraph(e);
    if (graph != null) setSelected(graph, state, e.getProject(), e);
  }

  protected abstract boolean isSelected(Graph2D graph, Project project, AnActionEvent e);

  protected abstract void setSelected(Graph2D graph, boolean state, Project project, AnActionEvent e);

  protected abstract String getText(@NotNull Graph2D graph);

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    Graph2D graph = getGraph(e);
    e.getPresentation().setEnabled(graph != null);
    if (graph != null) e.getPresentation().setText(getText(graph));
  }
}

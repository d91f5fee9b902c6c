// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** The nodes and edges of a diagram, as the provider computes them from its element. */
public abstract class DiagramDataModel<T> implements Disposable {
  private final Project myProject;
  private final DiagramProvider<T> myProvider;

  protected DiagramDataModel(Project project, DiagramProvider<T> provider) {
    myProject = project;
    myProvider = provider;
  }

  public Project getProject() {
    return myProject;
  }

  public DiagramProvider<T> getProvider() {
    return myProvider;
  }

  @NotNull
  public abstract Collection<? extends DiagramNode<T>> getNodes();

  @NotNull
  public abstract Collection<? extends DiagramEdge<T>> getEdges();

  @NotNull
  public abstract String getNodeName(DiagramNode<T> node);

  /** Adds a node for the element; null when the model does not take it. */
  @Nullable
  public abstract DiagramNode<T> addElement(T element);

  /** Computes the nodes and edges anew. */
  public abstract void refreshDataModel();

  /** Changes whenever what the model is computed from changes. */
  @NotNull
  public abstract ModificationTracker getModificationTracker();

  /** Creates an edge the user drew; null when the model makes none. */
  @Nullable
  public DiagramEdge<T> createEdge(@NotNull DiagramNode<T> from, @NotNull DiagramNode<T> to) {
    return null;
  }
}

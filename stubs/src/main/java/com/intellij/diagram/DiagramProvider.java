// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram;

import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of diagram: how its data model is made from an element, and the managers that name,
 * colour and fill its nodes and edges.
 */
public abstract class DiagramProvider<T> {
  private final DiagramExtras<T> myExtras = new DiagramExtras<T>() {
  };

  @NotNull
  public abstract String getID();

  public String getActionName(boolean appliedToDiagram) {
    return getID();
  }

  public DiagramVisibilityManager createVisibilityManager() {
    return new EmptyDiagramVisibilityManager();
  }

  public DiagramNodeContentManager getNodeContentManager() {
    return new AbstractDiagramNodeContentManager() {
    };
  }

  public abstract DiagramElementManager<T> getElementManager();

  public abstract DiagramVfsResolver<T> getVfsResolver();

  public DiagramColorManager getColorManager() {
    return new DiagramColorManagerBase();
  }

  public abstract DiagramRelationshipManager<T> getRelationshipManager();

  @Nullable
  public DiagramEdgeCreationPolicy<T> getEdgeCreationPolicy() {
    return null;
  }

  /** The actions that create elements from the diagram. */
  public AnAction[] getCreateNewNodeElementActions() {
    return AnAction.EMPTY_ARRAY;
  }

  public abstract DiagramDataModel<T> createDataModel(@NotNull Project project, @Nullable T element, @Nullable VirtualFile file,
                                                      DiagramPresentationModel presentationModel);

  @NotNull
  public DiagramExtras<T> getExtras() {
    return myExtras;
  }
}

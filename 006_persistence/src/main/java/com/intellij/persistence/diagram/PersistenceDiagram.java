package com.intellij.persistence.diagram;

import com.intellij.openapi.project.Project;
import com.intellij.util.PairProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ER diagram of a unit as its support sees it: the selection, and selecting an entity.
 */
public interface PersistenceDiagram<Unit, Entity, Attribute> {
  @NotNull
  Project getProject();

  @NotNull
  Unit getUnit();

  @Nullable
  Entity getSelectedEntity();

  @Nullable
  Attribute getSelectedAttribute();

  /**
   * The entity and class name of each selected node; false if the processor stopped.
   */
  boolean processSelectedNodes(PairProcessor<Entity, String> processor);

  /**
   * The source entity and attribute of each selected edge; false if the processor stopped.
   */
  boolean processSelectedEdges(PairProcessor<Entity, Attribute> processor);

  void selectEntity(Entity entity);
}

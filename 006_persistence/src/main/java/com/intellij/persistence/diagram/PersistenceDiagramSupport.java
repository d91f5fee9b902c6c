package com.intellij.persistence.diagram;

import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.graph.view.EditMode;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiType;
import com.intellij.util.PairProcessor;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an ER diagram needs of a persistence model: the entities of a unit, their attributes,
 * relations, embeddings and superclasses, and how to show and edit them. Each model (JPA,
 * Hibernate...) supplies its own.
 */
public interface PersistenceDiagramSupport<Unit, Entity, Attribute> {
  /**
   * Changes whenever the unit's model changes, so the diagram knows when to rebuild.
   */
  @NotNull
  ModificationTracker getModificationTracker(@NotNull Unit unit);

  /**
   * Called before the diagram reads the unit's model, and finishDataModelUpdate after it.
   */
  void startDataModelUpdate(@NotNull Unit unit);

  void finishDataModelUpdate();

  /**
   * Each entity of the unit with its class name; superclasses and embeddables are included when
   * the flags ask for them.
   */
  void processEntities(@NotNull PairProcessor<Entity, String> processor, boolean superclasses, boolean embeddables);

  /**
   * The entity's relationship attributes, each with the class name of its target.
   */
  void processRelated(@NotNull Entity entity, @NotNull PairProcessor<Attribute, String> processor);

  /**
   * The entity's embedded attributes, each with the class name of the embeddable.
   */
  void processEmbedded(@NotNull Entity entity, @NotNull PairProcessor<Attribute, String> processor);

  /**
   * The entity's persistent superclasses, nearest first, each with its class name.
   */
  void processSuper(@NotNull Entity entity, @NotNull PairProcessor<Entity, String> processor);

  /**
   * The entity's attributes that are neither relations nor embeddings.
   */
  void processAttributes(@NotNull Entity entity, @NotNull PairProcessor<Attribute, String> processor);

  @NotNull
  String getUniqueId(@NotNull Entity entity);

  @Nullable
  Entity getAttributeTarget(@NotNull Attribute attribute);

  /**
   * The attribute of the other side of a bidirectional relation, if any.
   */
  @Nullable
  Attribute getInverseSideAttribute(@NotNull Attribute attribute);

  boolean isIdAttribute(@NotNull Attribute attribute);

  @Nullable
  String getAttributeName(@Nullable Attribute attribute);

  @Nullable
  PsiType getAttributePsiType(@NotNull Attribute attribute);

  /**
   * The kind of the attribute as shown, e.g. "One To Many".
   */
  @Nullable
  String getAttributeTypeName(@Nullable Attribute attribute);

  /**
   * The multiplicity shown at the end of a relation edge; when the other side has no attribute,
   * inverse asks for the label of the far end.
   */
  @Nullable
  String getAttributeMultiplicityLabel(@Nullable Attribute attribute, @Nullable Attribute other, boolean inverse);

  @Nullable
  Icon getAttributeIcon(@NotNull Attribute attribute, boolean isId);

  @Nullable
  Icon getEntityIcon(@NotNull Entity entity);

  /**
   * The kind of the entity as shown, e.g. "Entity".
   */
  @Nullable
  String getEntityTypeName(@NotNull Entity entity);

  /**
   * Gives the diagram's data (selected elements, navigation targets) to actions.
   */
  @NotNull
  TypeSafeDataProvider createDataProvider(@NotNull PersistenceDiagram<Unit, Entity, Attribute> diagram);

  /**
   * Creates a relation between the two entities in the model, if the model allows it.
   */
  void processCreateEdge(@NotNull PersistenceDiagram<Unit, Entity, Attribute> diagram, @NotNull Entity from, @NotNull Entity to);

  /**
   * Edits the entity; false when the support leaves it to navigation.
   */
  boolean processEditNode(@NotNull PersistenceDiagram<Unit, Entity, Attribute> diagram, Entity entity);

  /**
   * Edits the selected relation; false when the support leaves it to navigation.
   */
  boolean processEditEdge(@NotNull PersistenceDiagram<Unit, Entity, Attribute> diagram);

  void customizeGraphView(@NotNull Graph2DView view, @NotNull EditMode editMode);
}

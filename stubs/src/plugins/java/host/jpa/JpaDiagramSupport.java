// Stands in for the host platform: written from the plug-in's callers, plain.
package host.jpa;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.graph.view.EditMode;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.persistence.diagram.PersistenceDiagram;
import com.intellij.persistence.diagram.PersistenceDiagramSupport;
import com.intellij.psi.PsiType;
import com.intellij.util.PairProcessor;
import host.jpa.JpaModel.Attribute;
import host.jpa.JpaModel.MappedClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * What the host's JPA support tells the ER diagram of a unit: the unit's mapped classes, their
 * relations (with the other side that mappedBy names), embeddings and mapped superclasses.
 */
public class JpaDiagramSupport implements PersistenceDiagramSupport<JpaModel.Unit, MappedClass, Attribute> {
  private final JpaFacet myFacet;

  public JpaDiagramSupport(@NotNull JpaFacet facet) {
    myFacet = facet;
  }

  private JpaModel model() {
    return myFacet.getModel();
  }

  @NotNull
  public ModificationTracker getModificationTracker(@NotNull JpaModel.Unit unit) {
    return myFacet.getModificationTracker();
  }

  public void startDataModelUpdate(@NotNull JpaModel.Unit unit) {
  }

  public void finishDataModelUpdate() {
  }

  public void processEntities(@NotNull PairProcessor<MappedClass, String> processor, boolean superclasses, boolean embeddables) {
    for (MappedClass object : model().myObjects.values()) {
      boolean wanted = object instanceof JpaModel.Entity || superclasses && object instanceof JpaModel.Superclass
                       || embeddables && object instanceof JpaModel.Embeddable;
      if (wanted && !processor.process(object, object.getName())) return;
    }
  }

  public void processRelated(@NotNull MappedClass entity, @NotNull PairProcessor<Attribute, String> processor) {
    for (Attribute attribute : entity.myAttributes) {
      if (attribute instanceof JpaModel.Relationship && !processor.process(attribute, targetName(attribute))) return;
    }
  }

  public void processEmbedded(@NotNull MappedClass entity, @NotNull PairProcessor<Attribute, String> processor) {
    for (Attribute attribute : entity.myAttributes) {
      if (attribute instanceof JpaModel.Embedded && !processor.process(attribute, targetName(attribute))) return;
    }
  }

  /** The class the attribute refers to: its mapped class's name, or the type as written when the module maps none. */
  private static String targetName(Attribute attribute) {
    MappedClass target = attribute.getTarget();
    return target != null ? target.getName() : attribute.myType.replaceAll(".*<|>", "");
  }

  public void processSuper(@NotNull MappedClass entity, @NotNull PairProcessor<MappedClass, String> processor) {
    for (MappedClass s = entity.getSuperObject(); s != null && s != entity; s = s.getSuperObject()) {
      if (!processor.process(s, s.getName())) return;
    }
  }

  public void processAttributes(@NotNull MappedClass entity, @NotNull PairProcessor<Attribute, String> processor) {
    for (Attribute attribute : entity.myAttributes) {
      if (attribute.getClass() == Attribute.class && !processor.process(attribute, attribute.toString())) return;
    }
  }

  @NotNull
  public String getUniqueId(@NotNull MappedClass entity) {
    return entity.getName();
  }

  public MappedClass getAttributeTarget(@NotNull Attribute attribute) {
    return attribute.getTarget();
  }

  /** The other side's attribute: the one this attribute's mappedBy names, or the one whose mappedBy names this. */
  public Attribute getInverseSideAttribute(@NotNull Attribute attribute) {
    if (!(attribute instanceof JpaModel.Relationship) || attribute.getTarget() == null) return null;
    String mappedBy = ((JpaModel.Relationship)attribute).myMappedBy;
    for (Attribute other : attribute.getTarget().myAttributes) {
      if (!(other instanceof JpaModel.Relationship) || other == attribute) continue;
      if (other.toString().equals(mappedBy) || attribute.toString().equals(((JpaModel.Relationship)other).myMappedBy)) return other;
    }
    return null;
  }

  public boolean isIdAttribute(@NotNull Attribute attribute) {
    return attribute.myKind.equals("Id") || attribute.myKind.equals("Embedded Id");
  }

  public String getAttributeName(@Nullable Attribute attribute) {
    return attribute == null ? null : attribute.toString();
  }

  public PsiType getAttributePsiType(@NotNull Attribute attribute) {
    return attribute.getType();
  }

  public String getAttributeTypeName(@Nullable Attribute attribute) {
    return attribute == null ? null : attribute.myKind;
  }

  /** "*" or "1": how many of the far end one of the attribute's class has; with inverse, how many of the near end one of the far end has. */
  public String getAttributeMultiplicityLabel(@Nullable Attribute attribute, @Nullable Attribute other, boolean inverse) {
    if (attribute == null) return null;
    String kind = inverse ? attribute.myKind.replaceAll("(\\w+) To (\\w+)", "$2 To $1") : attribute.myKind;
    return kind.endsWith("To Many") ? "*" : "1";
  }

  /**
   * No icon is given for any attribute or entity, here or at getEntityIcon, in this stub, unlike
   * the host's JPA support, whose ER diagram draws icons for entities and their attributes.
   */
  public Icon getAttributeIcon(@NotNull Attribute attribute, boolean isId) {
    return null;
  }

  public Icon getEntityIcon(@NotNull MappedClass entity) {
    return null;
  }

  public String getEntityTypeName(@NotNull MappedClass entity) {
    return entity.kind();
  }

  @NotNull
  public TypeSafeDataProvider createDataProvider(@NotNull PersistenceDiagram<JpaModel.Unit, MappedClass, Attribute> diagram) {
    return (DataKey key, DataSink sink) -> {
    };
  }

  public void processCreateEdge(@NotNull PersistenceDiagram<JpaModel.Unit, MappedClass, Attribute> diagram, @NotNull MappedClass from, @NotNull MappedClass to) {
  }

  public boolean processEditNode(@NotNull PersistenceDiagram<JpaModel.Unit, MappedClass, Attribute> diagram, MappedClass entity) {
    return false;
  }

  public boolean processEditEdge(@NotNull PersistenceDiagram<JpaModel.Unit, MappedClass, Attribute> diagram) {
    return false;
  }

  public void customizeGraphView(@NotNull Graph2DView view, @NotNull EditMode editMode) {
  }
}

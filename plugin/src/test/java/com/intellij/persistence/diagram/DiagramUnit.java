package com.intellij.persistence.diagram;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.graph.view.EditMode;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiType;
import com.intellij.util.PairProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * A unit for the diagram tests, as a model plug-in of the host would give it through its support:
 * BaseEntity (mapped superclass: id, version), Customer and Order (entities extending it; Customer
 * has orders, one-to-many mapped by Order.customer, many-to-one, and an embedded Address), Address
 * (embeddable: street, city).
 */
class DiagramUnit {
  enum Kind { ENTITY, EMBEDDABLE, SUPERCLASS }

  static class Cls {
    final String name;
    final Kind kind;
    final Cls superclass;
    final List<Attr> attrs = new ArrayList<>();

    Cls(String name, Kind kind, Cls superclass) {
      this.name = name;
      this.kind = kind;
      this.superclass = superclass;
    }

    Attr attr(String name, String kind, String type, Cls target, String mappedBy) {
      Attr attr = new Attr(this, name, kind, type, target, mappedBy);
      attrs.add(attr);
      return attr;
    }
  }

  static class Attr {
    final Cls owner;
    final String name;
    final String kind;
    final String type;
    final Cls target;
    final String mappedBy;

    Attr(Cls owner, String name, String kind, String type, Cls target, String mappedBy) {
      this.owner = owner;
      this.name = name;
      this.kind = kind;
      this.type = type;
      this.target = target;
      this.mappedBy = mappedBy;
    }

    boolean isRelation() {
      return kind.contains(" To ");
    }

    boolean isEmbedded() {
      return kind.startsWith("Embedded");
    }
  }

  final List<Cls> classes = new ArrayList<>();
  final Cls base = add(new Cls("com.acme.BaseEntity", Kind.SUPERCLASS, null));
  final Cls customer = add(new Cls("com.acme.Customer", Kind.ENTITY, base));
  final Cls order = add(new Cls("com.acme.Order", Kind.ENTITY, base));
  final Cls address = add(new Cls("com.acme.Address", Kind.EMBEDDABLE, null));

  DiagramUnit() {
    base.attr("id", "Id", "java.lang.Long", null, null);
    base.attr("version", "Basic", "int", null, null);
    customer.attr("name", "Basic", "java.lang.String", null, null);
    customer.attr("orders", "One To Many", "java.util.List<com.acme.Order>", order, "customer");
    customer.attr("address", "Embedded", "com.acme.Address", address, null);
    order.attr("total", "Basic", "java.math.BigDecimal", null, null);
    order.attr("customer", "Many To One", "com.acme.Customer", customer, null);
    address.attr("street", "Basic", "java.lang.String", null, null);
    address.attr("city", "Basic", "java.lang.String", null, null);
  }

  private Cls add(Cls cls) {
    classes.add(cls);
    return cls;
  }

  static String shortName(String name) {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /** The support a model plug-in gives: it walks the classes above. */
  static class Support implements PersistenceDiagramSupport<DiagramUnit, Cls, Attr> {
    private DiagramUnit myUnit;

    @NotNull
    public ModificationTracker getModificationTracker(@NotNull DiagramUnit unit) {
      return () -> 1;
    }

    public void startDataModelUpdate(@NotNull DiagramUnit unit) {
      myUnit = unit;
    }

    public void finishDataModelUpdate() {
    }

    public void processEntities(@NotNull PairProcessor<Cls, String> processor, boolean superclasses, boolean embeddables) {
      for (Cls cls : myUnit.classes) {
        boolean wanted = cls.kind == Kind.ENTITY || superclasses && cls.kind == Kind.SUPERCLASS || embeddables && cls.kind == Kind.EMBEDDABLE;
        if (wanted && !processor.process(cls, cls.name)) return;
      }
    }

    public void processRelated(@NotNull Cls entity, @NotNull PairProcessor<Attr, String> processor) {
      for (Attr attr : entity.attrs) {
        if (attr.isRelation() && !processor.process(attr, attr.target.name)) return;
      }
    }

    public void processEmbedded(@NotNull Cls entity, @NotNull PairProcessor<Attr, String> processor) {
      for (Attr attr : entity.attrs) {
        if (attr.isEmbedded() && !processor.process(attr, attr.target.name)) return;
      }
    }

    public void processSuper(@NotNull Cls entity, @NotNull PairProcessor<Cls, String> processor) {
      for (Cls s = entity.superclass; s != null; s = s.superclass) {
        if (!processor.process(s, s.name)) return;
      }
    }

    public void processAttributes(@NotNull Cls entity, @NotNull PairProcessor<Attr, String> processor) {
      for (Attr attr : entity.attrs) {
        if (!attr.isRelation() && !attr.isEmbedded() && !processor.process(attr, attr.name)) return;
      }
    }

    @NotNull
    public String getUniqueId(@NotNull Cls entity) {
      return entity.name;
    }

    public Cls getAttributeTarget(@NotNull Attr attribute) {
      return attribute.target;
    }

    public Attr getInverseSideAttribute(@NotNull Attr attribute) {
      if (attribute.target == null) return null;
      for (Attr other : attribute.target.attrs) {
        if (other.target == attribute.owner && (other.name.equals(attribute.mappedBy) || attribute.name.equals(other.mappedBy))) return other;
      }
      return null;
    }

    public boolean isIdAttribute(@NotNull Attr attribute) {
      return attribute.kind.equals("Id") || attribute.kind.equals("Embedded Id");
    }

    public String getAttributeName(@Nullable Attr attribute) {
      return attribute == null ? null : attribute.name;
    }

    public PsiType getAttributePsiType(@NotNull Attr attribute) {
      return new PsiType() {
        @NotNull
        public String getCanonicalText() {
          return attribute.type;
        }

        @NotNull
        public String getPresentableText() {
          return attribute.type.replaceAll("\\b(?:[a-z]\\w*\\.)+", "");
        }
      };
    }

    public String getAttributeTypeName(@Nullable Attr attribute) {
      return attribute == null ? null : attribute.kind;
    }

    public String getAttributeMultiplicityLabel(@Nullable Attr attribute, @Nullable Attr other, boolean inverse) {
      if (attribute == null) return null;
      boolean many = attribute.kind.endsWith("To Many");
      boolean manyHere = attribute.kind.startsWith("Many");
      return (inverse ? manyHere : many) ? "*" : "1";
    }

    public Icon getAttributeIcon(@NotNull Attr attribute, boolean isId) {
      return null;
    }

    public Icon getEntityIcon(@NotNull Cls entity) {
      return null;
    }

    public String getEntityTypeName(@NotNull Cls entity) {
      return entity.kind.name();
    }

    @NotNull
    public TypeSafeDataProvider createDataProvider(@NotNull PersistenceDiagram<DiagramUnit, Cls, Attr> diagram) {
      return (DataKey key, DataSink sink) -> {
      };
    }

    public void processCreateEdge(@NotNull PersistenceDiagram<DiagramUnit, Cls, Attr> diagram, @NotNull Cls from, @NotNull Cls to) {
    }

    public boolean processEditNode(@NotNull PersistenceDiagram<DiagramUnit, Cls, Attr> diagram, Cls entity) {
      return false;
    }

    public boolean processEditEdge(@NotNull PersistenceDiagram<DiagramUnit, Cls, Attr> diagram) {
      return false;
    }

    public void customizeGraphView(@NotNull Graph2DView view, @NotNull EditMode editMode) {
    }
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package host.jpa;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.diagram.PersistenceDiagramProvider;
import com.intellij.psi.ElementDescriptionLocation;
import host.jpa.JpaModel.Attribute;
import host.jpa.JpaModel.MappedClass;
import org.jetbrains.annotations.NotNull;

/** The host's JPA support's ER diagram of a unit, on the host's diagram API; a unit is named by its name. */
public class JpaDiagramProvider extends PersistenceDiagramProvider<JpaModel.Unit, MappedClass, Attribute> {
  @NotNull
  public String getID() {
    return "JPA";
  }

  /** The unit's diagram element. */
  public Object getUnitElement(@NotNull JpaFacet facet, @NotNull JpaModel.Unit unit) {
    return new UnitInfo<>(new JpaDiagramSupport(facet), unit);
  }

  protected Object findInDataContext(DataContext context) {
    return null;
  }

  protected UnitInfo<JpaModel.Unit, MappedClass, Attribute> resolveUnitInfoByFQN(String fqn, Project project) {
    for (JpaFacet facet : JpaFacet.getFacets(project)) {
      for (JpaModel.Unit unit : facet.getModel().myUnits) {
        if (unit.myName.equals(fqn)) return new UnitInfo<>(new JpaDiagramSupport(facet), unit);
      }
    }
    return null;
  }

  protected String getUnitQualifiedName(UnitInfo<JpaModel.Unit, MappedClass, Attribute> unitInfo) {
    return unitInfo.myUnit.myName;
  }

  protected String getUnitDisplayName(UnitInfo<JpaModel.Unit, MappedClass, Attribute> unitInfo, ElementDescriptionLocation location) {
    return unitInfo.myUnit.myName;
  }
}

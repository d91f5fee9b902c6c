// Stands in for the host platform: written from the plug-in's callers, plain.
package host.jpa;

import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.persistence.facet.PersistenceFacetType;

/** The host's JPA support's kind of facet: a module's persistence units and their annotated classes. */
public class JpaFacetType extends FacetType<JpaFacet> implements PersistenceFacetType {
  public static final FacetTypeId<JpaFacet> ID = new FacetTypeId<>("jpa");

  public JpaFacetType() {
    super(ID, "jpa", "JPA");
  }
}

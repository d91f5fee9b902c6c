/*
 * Gathers persistence facets and the data reachable from them through static lookups that share no
 * state. The project-wide facet list calls the per-module lookup once for each module and
 * concatenates the results in module order. Class roles are collected by handing a processor that
 * keeps every role to the project's PersistenceRoleHolder service. The remaining helpers unwrap
 * generic values of persistence model elements: the target class of an attribute, or the mapping
 * files of a unit, filtered down to DOM-backed mappings.
 */
package com.intellij.persistence.util;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.model.PersistentEmbeddedAttribute;
import com.intellij.persistence.model.PersistentRelationshipAttribute;
import com.intellij.persistence.roles.PersistenceClassRole;
import com.intellij.persistence.roles.PersistenceRoleHolder;
import com.intellij.psi.PsiClass;
import com.intellij.util.Processor;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lookups over the persistence facets of a project or module.
 */
public class PersistenceCommonUtil {
  /**
   * Private, so the class is never instantiated and is used only through its static methods.
   */
  private PersistenceCommonUtil() {
  }

  @NotNull
  public static List<PersistenceFacet> getAllPersistenceFacets(@NotNull Project project) {
    final List<PersistenceFacet> result = new ArrayList<PersistenceFacet>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      // A disposed module adds nothing, so the combined list holds facets of live modules only.
      result.addAll(getAllPersistenceFacets(module));
    }
    return result;
  }

  @NotNull
  public static List<PersistenceFacet> getAllPersistenceFacets(@Nullable Module module) {
    final List<PersistenceFacet> result = new ArrayList<PersistenceFacet>();
    // A null or disposed module yields an empty, modifiable list rather than null, so callers can
    // always iterate over or add to the result.
    if (module == null || module.isDisposed()) return result;
    for (Facet facet : FacetManager.getInstance(module).getAllFacets()) {
      // Facets of other types are skipped, so a module with none yields an empty list.
      if (facet instanceof PersistenceFacet) {
        result.add((PersistenceFacet)facet);
      }
    }
    return result;
  }

  /**
   * Every role the class plays in the project's facets.
   */
  @NotNull
  public static PersistenceClassRole[] getPersistenceRoles(@Nullable PsiClass psiClass) {
    // A null or invalid class gets an empty array without the role service being asked.
    if (psiClass == null || !psiClass.isValid()) return new PersistenceClassRole[0];
    final List<PersistenceClassRole> roles = new ArrayList<PersistenceClassRole>();
    // The processor always returns true, so it is never told to stop; the boolean result of
    // processAllRoles is ignored for that reason.
    PersistenceRoleHolder.getInstance(psiClass.getProject()).processAllRoles(psiClass, new Processor<PersistenceClassRole>() {
      public boolean process(PersistenceClassRole role) {
        roles.add(role);
        // Returning false here would stop the walk after the first role.
        return true;
      }
    });
    return roles.toArray(new PersistenceClassRole[roles.size()]);
  }

  /**
   * The entity class the relationship refers to.
   */
  @Nullable
  public static PsiClass getTargetClass(@NotNull PersistentRelationshipAttribute attribute) {
    // Only unwraps the generic value; the result is marked nullable, so callers must handle a
    // missing target.
    return attribute.getTargetEntityClass().getValue();
  }

  /**
   * The embeddable class the attribute holds.
   */
  @Nullable
  public static PsiClass getTargetClass(@NotNull PersistentEmbeddedAttribute attribute) {
    return attribute.getTargetEmbeddableClass().getValue();
  }

  /**
   * The unit's mappings of the given kind that come from mapping (XML) files.
   */
  @NotNull
  public static <T extends PersistenceMappings> List<T> getDomEntityMappings(@NotNull Class<T> mappingsClass,
                                                                             @NotNull PersistencePackage unit,
                                                                             @NotNull PersistenceFacet facet) {
    final List<T> result = new ArrayList<T>();
    for (GenericValue<T> value : unit.getModelHelper().getMappingFiles(mappingsClass)) {
      final T mappings = value.getValue();
      // A null value fails instanceof, so unset entries are dropped along with any mappings that
      // are not DOM elements.
      if (mappings instanceof DomElement) {
        result.add(mappings);
      }
    }
    return result;
  }
}

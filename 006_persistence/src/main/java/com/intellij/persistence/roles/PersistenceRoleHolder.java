package com.intellij.persistence.roles;

import com.intellij.openapi.project.Project;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistenceQuery;
import com.intellij.psi.PsiClass;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

/**
 * Knows the roles classes play in the project's persistence facets, and the named queries of each
 * facet (a project service).
 */
public abstract class PersistenceRoleHolder {
  public static PersistenceRoleHolder getInstance(@NotNull Project project) {
    return project.getService(PersistenceRoleHolder.class);
  }

  /**
   * The roles of the class in every facet, from mapping files and annotations; false if the
   * processor stopped.
   */
  public abstract boolean processAllRoles(@NotNull PsiClass psiClass, @NotNull Processor<PersistenceClassRole> processor);

  /**
   * The roles of the class that mapping files give.
   */
  public abstract boolean processXmlRoles(@NotNull PsiClass psiClass, @NotNull Processor<PersistenceClassRole> processor);

  public abstract boolean processAllRoles(@NotNull Processor<PersistenceClassRole> processor);

  public abstract boolean processMergedQueries(PersistenceFacet facet, @NotNull Processor<PersistenceQuery> processor);
}

/*
 * Finds the database data sources that persistence units point to, and returns them as a set so
 * that each data source appears once. Three entry points all lead to this lookup: one takes units
 * directly, one takes a mappings object and gets its units from the shared model browser, and one
 * takes a class and uses its persistence roles. For a unit, the data source ids that come from its
 * facets are looked up on the project's facade. A unit with no facets falls back to its own
 * configured data source name, matched against every known data source. A null mappings object or
 * a null class gives an empty list.
 */
package com.intellij.persistence.util;

import com.intellij.database.psi.DbDataSource;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.persistence.PersistenceHelper;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.roles.PersistenceClassRole;
import com.intellij.psi.PsiClass;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xml.GenericValue;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ConstantConditions")
public class PersistenceUtil {

  @NotNull
  public static Collection<DbDataSource> getDataSources(final Project project, final Iterable<PersistencePackage> units) {
    final DbPsiFacade facade = DbPsiFacade.getInstance(project);
    final THashSet<DbDataSource> dataSources = new THashSet<DbDataSource>();

    for (final PersistencePackage unit : units) {
      final List<PersistenceFacet> facets =
        PersistenceHelper.getHelper().getSharedModelBrowser().getPersistenceFacets(unit);

      // The fallback runs only when the unit has no facets at all. If facets exist, their ids
      // alone decide the result, even when every one of them is null.
      if (facets.isEmpty()) {
        final GenericValue<String> dataSourceNameValue = unit.getModelHelper().getDataSourceName();
        // Both the holder and its value may be null, and either case skips the unit.
        final String dataSourceName = dataSourceNameValue != null? dataSourceNameValue.getValue() : null;

        if (dataSourceName != null) {
          // Example: for the name "x", this scans facade.getDataSources() and takes the first data
          // source whose unique id or name equals "x". If none matches, find returns null and
          // nothing is added.
          ContainerUtil.addIfNotNull(
            ContainerUtil.find(
              facade.getDataSources(), new Condition<DbDataSource>() {
                public boolean value(DbDataSource element) {
                  // Comparing.equal is null-safe, so data sources with a null id or name simply
                  // fail to match.
                  return Comparing.equal(element.getUniqueId(), dataSourceName) || Comparing.equal(element.getName(), dataSourceName);
                }
              }
            ),
            dataSources
          );
        }
      }
      else {
        for (PersistenceFacet facet : facets) {
          // Each facet may map the same unit to a different id. A null id is skipped, and so is an
          // id the facade cannot resolve.
          final String dataSourceName = facet.getDataSourceId(unit);
          if (dataSourceName != null) {
            ContainerUtil.addIfNotNull(facade.findDataSource(dataSourceName), dataSources);
          }
        }
      }
    }

    return dataSources;
  }

  @NotNull
  public static Collection<DbDataSource> getDataSources(final PersistenceMappings entityMappings) {
    // A null mappings object returns an immutable empty list, not a set, so callers must not add
    // to the result.
    return entityMappings == null ? Collections.<DbDataSource>emptyList() : getDataSources(
      entityMappings.getPsiManager().getProject(),
      PersistenceHelper.getHelper().getSharedModelBrowser().getPersistenceUnits(entityMappings)
    );
  }

  @NotNull
  public static Collection<DbDataSource> getDataSources(final PsiClass psiClass) {
    // The empty list returned here is immutable, unlike the HashSet built below.
    if (psiClass == null) return Collections.emptyList();

    final DbPsiFacade dbPsiFacade = DbPsiFacade.getInstance(psiClass.getProject());
    final HashSet<DbDataSource> dataSources = new HashSet<DbDataSource>();

    for (final PersistenceClassRole role : PersistenceCommonUtil.getPersistenceRoles(psiClass)) {
      // Each role pairs a facet with a unit, and the id comes from that facet for that unit. The
      // set drops repeats when several roles resolve to the same data source.
      final String dataSourceId = role.getFacet().getDataSourceId(role.getPersistenceUnit());

      if (dataSourceId != null) {
        final DbDataSource dataSource = dbPsiFacade.findDataSource(dataSourceId);
        if (dataSource != null) {
          dataSources.add(dataSource);
        }
      }
    }

    return dataSources;
  }
}

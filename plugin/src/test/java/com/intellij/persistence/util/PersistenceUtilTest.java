/*
 * Adds the data source "shop" and checks that a unit has none until the facet maps it to the data
 * source's unique id. After that, the same data source is reached from the unit, from its entity
 * mappings and from the Customer class. The results are compared as sets, so order and duplicates
 * do not count.
 */
package com.intellij.persistence.util;

import com.intellij.persistence.PersistenceFixture;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The data sources of a unit, of its mappings and of its classes. */
class PersistenceUtilTest {
  @Test
  void aUnitsDataSourceIsTheOneItsFacetMapsItTo() {
    PersistenceFixture f = new PersistenceFixture();
    try {
      DbDataSourceElement dataSource = f.addDataSource("shop");
      assertTrue(PersistenceUtil.getDataSources(f.project, List.of(f.unit)).isEmpty());
      f.facet.setDataSourceId(f.unit, dataSource.getUniqueId());
      assertEquals(Set.of(dataSource), Set.copyOf(PersistenceUtil.getDataSources(f.project, List.of(f.unit))));
      assertEquals(Set.of(dataSource), Set.copyOf(PersistenceUtil.getDataSources(f.facet.getEntityMappings(f.unit))));
      assertEquals(Set.of(dataSource), Set.copyOf(PersistenceUtil.getDataSources(f.psiClass("Customer"))));
    }
    finally {
      f.close();
    }
  }
}

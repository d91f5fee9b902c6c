package com.intellij.persistence.util;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.persistence.PersistenceFixture;
import com.intellij.persistence.database.psi.DbPsiFacade;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Job 17: the data sources of a unit, of its mappings and of its classes. */
class PersistenceUtilTest {
  private final PersistenceFixture f = new PersistenceFixture();
  private final LocalDataSource myDataSource = (LocalDataSource)DatabaseDriverManager.getInstance().getDriver("h2.embedded").createDataSource(f.project, null, "shop");

  PersistenceUtilTest() {
    myDataSource.setUrl("jdbc:h2:mem:shop");
    DataSourceManager.getInstance(f.project).addDataSource(myDataSource);
  }

  @AfterEach
  void close() {
    f.close();
  }

  @Test
  void aUnitsDataSourceIsTheOneItsFacetMapsItTo() {
    assertTrue(PersistenceUtil.getDataSources(f.project, List.of(f.unit)).isEmpty());
    f.facet.setDataSourceId(f.unit, myDataSource.getUniqueId());
    Set<Object> expected = Set.of(DbPsiFacade.getInstance(f.project).findDataSource(myDataSource.getUniqueId()));
    assertEquals(expected, Set.copyOf(PersistenceUtil.getDataSources(f.project, List.of(f.unit))));
    assertEquals(expected, Set.copyOf(PersistenceUtil.getDataSources(f.mappings)));
    assertEquals(expected, Set.copyOf(PersistenceUtil.getDataSources(f.psiClass("Customer"))));
  }

  @Test
  void aUnitOfNoFacetTakesTheDataSourceItNamesByNameOrId() {
    PersistenceFixture.Unit unit = f.new Unit("other");
    Set<Object> expected = Set.of(DbPsiFacade.getInstance(f.project).findDataSource(myDataSource.getUniqueId()));
    unit.dataSourceName = "shop";
    assertEquals(expected, Set.copyOf(PersistenceUtil.getDataSources(f.project, List.of(unit))));
    unit.dataSourceName = myDataSource.getUniqueId();
    assertEquals(expected, Set.copyOf(PersistenceUtil.getDataSources(f.project, List.of(unit))));
    unit.dataSourceName = "nowhere";
    assertTrue(PersistenceUtil.getDataSources(f.project, List.of(unit)).isEmpty());
  }
}

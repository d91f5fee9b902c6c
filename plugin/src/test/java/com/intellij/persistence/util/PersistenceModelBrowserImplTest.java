package com.intellij.persistence.util;

import com.intellij.persistence.PersistenceFixture;
import com.intellij.persistence.PersistenceHelper;
import com.intellij.persistence.model.PersistentAttribute;
import com.intellij.persistence.model.PersistentObject;
import com.intellij.persistence.model.PersistentRelationshipAttribute;
import com.intellij.persistence.roles.PersistenceClassRoleEnum;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 17: the model browser's queries over a persistence facet's unit. */
class PersistenceModelBrowserImplTest {
  private final PersistenceFixture f = new PersistenceFixture();
  private final PersistenceModelBrowserImpl myBrowser = (PersistenceModelBrowserImpl)PersistenceHelper.getHelper().createModelBrowser();

  @AfterEach
  void close() {
    f.close();
  }

  @Test
  void findsTheObjectsOfAClassAndTheirAttributesUpTheHierarchy() {
    assertEquals(List.of(f.customer), new ArrayList<>(myBrowser.queryPersistentObjects(f.psiClass("Customer")).findAll()));
    assertTrue(myBrowser.queryPersistentObjects(f.psiClass("Customer"), PersistenceClassRoleEnum.EMBEDDABLE).findAll().isEmpty());
    assertEquals(List.of(f.customer, f.base), new ArrayList<>(myBrowser.queryPersistentObjectHierarchy(f.customer).findAll()));
    List<String> names = new ArrayList<>();
    for (PersistentAttribute attribute : myBrowser.queryAttributes(f.customer).findAll()) names.add(attribute.getName().getValue());
    assertEquals(List.of("name", "orders", "address", "id"), names);
    assertEquals(List.of(f.orders), myBrowser.getPersistenceAttributes(f.member(f.customer, "orders")));

    assertEquals(List.of(f.facet), PersistenceHelper.getHelper().getSharedModelBrowser().getPersistenceFacets(f.unit));
    assertEquals(List.of(f.unit), PersistenceHelper.getHelper().getSharedModelBrowser().getPersistenceUnits(f.mappings));
  }

  @Test
  void theOtherSideOfARelationIsTheAttributeThatMappedByNamesOrThatNamesIt() {
    assertEquals(List.of(f.customerOfOrder), others(f.orders, false));
    assertEquals(List.of(f.orders), others(f.customerOfOrder, false));
    // only inverse sides: the owning side finds the mapped-by side, which itself finds none
    assertEquals(List.of(f.orders), others(f.customerOfOrder, true));
    assertTrue(others(f.orders, true).isEmpty());
  }

  @Test
  void aRoleFilterHidesTheObjectsOfOtherRoles() {
    PersistenceModelBrowserImpl browser = (PersistenceModelBrowserImpl)PersistenceHelper.getHelper().createModelBrowser();
    browser.setRoleFilter(role -> role.getType() == PersistenceClassRoleEnum.EMBEDDABLE);
    assertTrue(browser.queryPersistentObjects(f.psiClass("Customer")).findAll().isEmpty());
    assertEquals(List.<PersistentObject>of(f.address), new ArrayList<>(browser.queryPersistentObjects(f.psiClass("Address")).findAll()));
  }

  private List<PersistentRelationshipAttribute> others(PersistentRelationshipAttribute attribute, boolean inverseOnly) {
    return new ArrayList<>(myBrowser.queryTheOtherSideAttributes(attribute, inverseOnly).findAll());
  }
}

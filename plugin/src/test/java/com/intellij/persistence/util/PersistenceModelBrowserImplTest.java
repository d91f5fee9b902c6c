/*
 * Builds a PersistenceFixture, takes the model browser from PersistenceHelper and checks its
 * queries against the objects and attributes that the fixture names, closing the fixture in
 * finally even when an assertion fails.
 */
package com.intellij.persistence.util;

import com.intellij.persistence.PersistenceFixture;
import com.intellij.persistence.PersistenceHelper;
import com.intellij.persistence.model.PersistentAttribute;
import com.intellij.persistence.model.PersistentRelationshipAttribute;
import com.intellij.persistence.roles.PersistenceClassRoleEnum;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The model browser's queries over a persistence facet's unit. */
class PersistenceModelBrowserImplTest {
  @Test
  void findsObjectsHierarchiesAttributesAndTheOtherSideOfARelation() {
    PersistenceFixture f = new PersistenceFixture();
    try {
      PersistenceModelBrowserImpl browser = (PersistenceModelBrowserImpl)PersistenceHelper.getHelper().createModelBrowser();
      // The Customer class maps to exactly one persistent object, and asking for the EMBEDDABLE
      // role finds nothing, because Customer has a different role.
      assertEquals(List.of(f.object("Customer")), new ArrayList<>(browser.queryPersistentObjects(f.psiClass("Customer")).findAll()));
      assertTrue(browser.queryPersistentObjects(f.psiClass("Customer"), PersistenceClassRoleEnum.EMBEDDABLE).findAll().isEmpty());
      // The hierarchy starts at the object itself and then lists its superclass object.
      assertEquals(List.of(f.object("Customer"), f.object("BaseEntity")),
                   new ArrayList<>(browser.queryPersistentObjectHierarchy(f.object("Customer")).findAll()));
      List<String> names = new ArrayList<>();
      for (PersistentAttribute attribute : browser.queryAttributes(f.object("Customer")).findAll()) names.add(attribute.getName().getValue());
      // Customer's own attributes come first in this order, then the inherited id and version.
      assertEquals(List.of("name", "address", "orders", "id", "version"), names);
      PersistentAttribute orders = f.attribute("Customer", "orders");
      // The PSI member behind orders maps back to that attribute alone.
      assertEquals(List.of(orders), browser.getPersistenceAttributes(orders.getPsiMember()));
      // the other side: the attribute that mappedBy names, or that names it; with inverse only, just the mapped-by side
      PersistentAttribute customer = f.attribute("Order", "customer");
      assertEquals(List.of(customer), new ArrayList<>(browser.queryTheOtherSideAttributes((PersistentRelationshipAttribute)orders, false).findAll()));
      assertEquals(List.of(orders), new ArrayList<>(browser.queryTheOtherSideAttributes((PersistentRelationshipAttribute)customer, true).findAll()));
      assertTrue(browser.queryTheOtherSideAttributes((PersistentRelationshipAttribute)orders, true).findAll().isEmpty());
      // The unit belongs to the fixture's one facet.
      assertEquals(List.of(f.facet), browser.getPersistenceFacets(f.unit));
    }
    finally {
      f.close();
    }
  }
}

/*
 * Builds a persistence fixture with five classes in one unit and checks that the project's role
 * holder gives each class exactly one role of the expected type. Each role must point to that
 * class's persistent object, the unit and the facet, and the fixture is closed in finally.
 */
package com.intellij.persistence.roles;

import com.intellij.persistence.PersistenceFixture;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The project's role holder gives each class of a persistence facet's unit its role. */
class PersistenceRoleHolderTest {
  @Test
  void givesEachClassItsRole() {
    PersistenceFixture f = new PersistenceFixture();
    try {
      PersistenceRoleHolder holder = PersistenceRoleHolder.getInstance(f.project);
      String[][] expected = {{"Customer", "ENTITY"}, {"Order", "ENTITY"}, {"Product", "ENTITY"}, {"Address", "EMBEDDABLE"},
        {"BaseEntity", "MAPPED_SUPERCLASS"}};
      for (String[] e : expected) {
        List<PersistenceClassRole> roles = new ArrayList<>();
        holder.processAllRoles(f.psiClass(e[0]), roles::add);
        assertEquals(1, roles.size(), e[0]);
        assertEquals(e[1], roles.get(0).getType().name());
        assertSame(f.object(e[0]), roles.get(0).getPersistentObject());
        assertSame(f.unit, roles.get(0).getPersistenceUnit());
        assertSame(f.facet, roles.get(0).getFacet());
      }
      List<PersistenceClassRole> all = new ArrayList<>();
      // The pass over every role returns true here and yields five roles in all.
      assertTrue(holder.processAllRoles(all::add));
      assertEquals(5, all.size());
    }
    finally {
      f.close();
    }
  }
}

package com.intellij.persistence.roles;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.persistence.PersistenceFixture;
import com.intellij.persistence.model.PersistenceQuery;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 17: the project's role holder gives each class of a persistence facet its role. */
class PersistenceRoleHolderTest {
  private final PersistenceFixture f = new PersistenceFixture();
  private final PersistenceRoleHolder myHolder = PersistenceRoleHolder.getInstance(f.project);

  @AfterEach
  void close() {
    f.close();
  }

  @Test
  void givesEachClassItsRole() {
    assertRole("Customer", PersistenceClassRoleEnum.ENTITY, f.customer);
    assertRole("Order", PersistenceClassRoleEnum.ENTITY, f.order);
    assertRole("Address", PersistenceClassRoleEnum.EMBEDDABLE, f.address);
    assertRole("BaseEntity", PersistenceClassRoleEnum.MAPPED_SUPERCLASS, f.base);
    List<PersistenceClassRole> roles = roles(f.psiClass("AuditListener"), false);
    assertEquals(1, roles.size());
    assertEquals(PersistenceClassRoleEnum.ENTITY_LISTENER, roles.get(0).getType());
    assertSame(f.listener, roles.get(0).getEntityListener());
    assertNull(roles.get(0).getPersistentObject());

    List<PersistenceClassRole> all = new ArrayList<>();
    assertTrue(myHolder.processAllRoles(all::add));
    assertEquals(5, all.size());
  }

  @Test
  void theMappingFilesGiveOnlyTheirOwnRoles() {
    assertTrue(roles(f.psiClass("Customer"), true).isEmpty());
    assertEquals(PersistenceClassRoleEnum.ENTITY_LISTENER, roles(f.psiClass("AuditListener"), true).get(0).getType());
  }

  @Test
  void aClassOfTheSameNameInAnotherFileHasNoRole() throws Exception {
    File other = new File(f.project.getBasePath(), "other/com/acme/Customer.java");
    other.getParentFile().mkdirs();
    Files.writeString(other.toPath(), "package com.acme;\nclass Customer { }\n");
    PsiClass copy = PsiTreeUtil.findChildOfType(PsiManager.getInstance(f.project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(other)), PsiClass.class);
    assertEquals("com.acme.Customer", copy.getQualifiedName());
    assertTrue(roles(copy, false).isEmpty());
  }

  @Test
  void queriesComeFromTheMappingsAndFromEntitiesAndSuperclassesButNotEmbeddables() {
    PersistenceQuery top = new PersistenceQuery() { };
    PersistenceQuery onCustomer = new PersistenceQuery() { };
    PersistenceQuery onBase = new PersistenceQuery() { };
    PersistenceQuery onAddress = new PersistenceQuery() { };
    f.mappings.queries.add(top);
    f.customer.queries.add(onCustomer);
    f.base.queries.add(onBase);
    f.address.queries.add(onAddress);
    List<PersistenceQuery> queries = new ArrayList<>();
    assertTrue(myHolder.processMergedQueries(f.facet, queries::add));
    assertEquals(List.of(onCustomer, onBase, top), queries);
    assertFalse(myHolder.processMergedQueries(f.facet, q -> false));
  }

  private void assertRole(String className, PersistenceClassRoleEnum type, Object object) {
    List<PersistenceClassRole> roles = roles(f.psiClass(className), false);
    assertEquals(1, roles.size(), className);
    PersistenceClassRole role = roles.get(0);
    assertEquals(type, role.getType());
    assertSame(object, role.getPersistentObject());
    assertSame(f.unit, role.getPersistenceUnit());
    assertSame(f.facet, role.getFacet());
  }

  private List<PersistenceClassRole> roles(PsiClass psiClass, boolean xml) {
    List<PersistenceClassRole> roles = new ArrayList<>();
    if (xml) myHolder.processXmlRoles(psiClass, roles::add);
    else myHolder.processAllRoles(psiClass, roles::add);
    return roles;
  }
}

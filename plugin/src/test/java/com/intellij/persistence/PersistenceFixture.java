/*
 * Builds a throwaway project that holds a persistence.xml and one Java source, opens it through
 * the host fixture, and keeps the first JPA facet and its first persistence unit for tests to
 * query. object, psiClass and attribute find classes and attributes by simple name in the unit's
 * mappings, and throw AssertionError carrying that name when nothing matches, so a misspelt name
 * fails the test at once. addDataSource registers an in-memory H2 data source and returns its
 * database element. close releases the project and must be called by every user of the fixture.
 */
package com.intellij.persistence;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.model.PersistentAttribute;
import com.intellij.persistence.model.PersistentObject;
import com.intellij.persistence.model.helpers.PersistenceMappingsModelHelper;
import com.intellij.psi.PsiClass;
import host.HostFixture;
import host.ProjectImpl;
import host.jpa.JpaFacet;
import host.jpa.JpaModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A project on the try's input, which the host's JPA support gives its facet when it opens: unit
 * "shop" of META-INF/persistence.xml over BaseEntity (mapped superclass: id, version), Customer, Order
 * and Product (entities extending it; Customer.orders one-to-many mapped by Order.customer, many-to-one;
 * Order.product many-to-one; Customer embeds Address, an embeddable).
 */
public class PersistenceFixture {
  /**
   * The five classes share one compilation unit, which Java allows because none of them is public;
   * the file is written under src/com/acme to match the package.
   */
  static final String SOURCE = "package com.acme;\nimport javax.persistence.*;\n" +
    "@MappedSuperclass abstract class BaseEntity { @Id Long id; int version; }\n" +
    "@Entity class Customer extends BaseEntity { String name; @Embedded Address address; @OneToMany(mappedBy = \"customer\") java.util.List<Order> orders; }\n" +
    "@Entity class Order extends BaseEntity { java.math.BigDecimal total; @ManyToOne Customer customer; @ManyToOne Product product; @Transient String note; }\n" +
    "@Entity class Product extends BaseEntity { String title; }\n" +
    "@Embeddable class Address { String street; String city; }\n";

  public final ProjectImpl project;
  public final JpaFacet facet;
  public final JpaModel.Unit unit;

  /**
   * An IOException from creating the folder or writing the files is rethrown unchecked, so callers
   * of the constructor need no throws clause.
   */
  public PersistenceFixture() {
    try {
      File folder = Files.createTempDirectory("project").toFile();
      write(new File(folder, "META-INF/persistence.xml"), "<persistence><persistence-unit name=\"shop\"/></persistence>");
      write(new File(folder, "src/com/acme/Shop.java"), SOURCE);
      project = HostFixture.openProject(folder);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // Both get(0) calls throw IndexOutOfBoundsException if opening the project found no facet or
    // no unit, and the cast assumes the unit is the host's JpaModel.Unit.
    facet = JpaFacet.getFacets(project).get(0);
    unit = (JpaModel.Unit)facet.getPersistenceUnits().get(0);
  }

  private static void write(File file, String text) throws IOException {
    // mkdirs creates META-INF and src/com/acme first, because Files.writeString does not create
    // parent directories. Its result is ignored, so a failure surfaces as the IOException from the
    // write.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  /** The unit's mapped class of that simple name. */
  public PersistentObject object(String name) {
    // Entities, embeddables and mapped superclasses go into one list in that order, so a name is
    // searched across all three kinds. If two kinds shared a simple name, the entity would be
    // found first.
    PersistenceMappingsModelHelper mappings = facet.getEntityMappings(unit).getModelHelper();
    List<PersistentObject> all = new ArrayList<>(mappings.getPersistentEntities());
    all.addAll(mappings.getPersistentEmbeddables());
    all.addAll(mappings.getPersistentSuperclasses());
    for (PersistentObject object : all) {
      // getName gives the class's simple name, so "Customer" matches without the package; each
      // object's getValue must be non-null here or the call throws.
      if (name.equals(object.getClazz().getValue().getName())) return object;
    }
    throw new AssertionError(name);
  }

  public PsiClass psiClass(String name) {
    return object(name).getClazz().getValue();
  }

  /**
   * Searches only the attributes that the named object's model helper reports, after first
   * resolving the object itself by name.
   */
  public PersistentAttribute attribute(String object, String name) {
    for (PersistentAttribute attribute : object(object).getObjectModelHelper().getAttributes()) {
      if (name.equals(attribute.getName().getValue())) return attribute;
    }
    throw new AssertionError(name);
  }

  /** An H2 data source of the project, as the data sources dialog adds it. */
  public DbDataSourceElement addDataSource(String name) {
    // The driver is looked up by its id "h2.embedded". The URL becomes jdbc:h2:mem: plus the name,
    // so addDataSource("a") gives jdbc:h2:mem:a, and two different names get two separate
    // in-memory databases.
    LocalDataSource ds = (LocalDataSource)DatabaseDriverManager.getInstance().getDriver("h2.embedded").createDataSource(project, null, name);
    ds.setUrl("jdbc:h2:mem:" + name);
    DataSourceManager.getInstance(project).addDataSource(ds);
    // After adding the source, the element is fetched back through the facade by the source's
    // unique id, so the caller gets the facade's element rather than the LocalDataSource.
    return DbPsiFacade.getInstance(project).findDataSource(ds.getUniqueId());
  }

  public void close() {
    HostFixture.close(project);
  }
}

package com.intellij.persistence;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.jam.JamElement;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.facet.PersistenceFacetType;
import com.intellij.persistence.model.PersistenceListener;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.model.PersistenceQuery;
import com.intellij.persistence.model.PersistentAttribute;
import com.intellij.persistence.model.PersistentEmbeddable;
import com.intellij.persistence.model.PersistentEmbeddedAttribute;
import com.intellij.persistence.model.PersistentEntity;
import com.intellij.persistence.model.PersistentObject;
import com.intellij.persistence.model.PersistentRelationshipAttribute;
import com.intellij.persistence.model.PersistentSuperclass;
import com.intellij.persistence.model.helpers.PersistenceMappingsModelHelper;
import com.intellij.persistence.model.helpers.PersistenceUnitModelHelper;
import com.intellij.persistence.model.helpers.PersistentEntityBaseModelHelper;
import com.intellij.persistence.model.helpers.PersistentRelationshipAttributeModelHelper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.descriptors.ConfigFile;
import com.intellij.util.xml.GenericValue;
import host.ApplicationImpl;
import host.HostFixture;
import host.ProjectImpl;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A project with a persistence facet as a model plug-in of the host gives it: one unit "shop" over
 * the classes of src/com/acme/Shop.java: BaseEntity (mapped superclass with id), Customer and Order
 * (entities extending it; Customer.orders one-to-many mapped by Order.customer, many-to-one; Customer
 * embeds Address, an embeddable), and AuditListener, the listener that the unit's mapping file names.
 * The facet's mappings of the unit hold them all; the mapping file only the listener.
 */
public class PersistenceFixture {
  static final String SOURCE = "package com.acme;\n" +
                               "class BaseEntity { Long id; }\n" +
                               "class Customer extends BaseEntity { String name; java.util.List<Order> orders; Address address; }\n" +
                               "class Order extends BaseEntity { Customer customer; }\n" +
                               "class Address { String street; }\n" +
                               "class AuditListener { }\n";

  public static final FacetType<TestFacet> TYPE = new TestFacetType();
  private static boolean ourRegistered;

  public final ProjectImpl project;
  public final Module module;
  public final PsiFile file;
  public final TestFacet facet;
  public final Unit unit;
  public final Mappings mappings = new Mappings();
  public final Mappings xmlMappings = new Mappings();
  public final Superclass base;
  public final Entity customer, order;
  public final Embeddable address;
  public final Rel orders, customerOfOrder;
  public final Listener listener;

  public PersistenceFixture() {
    ApplicationImpl application = HostFixture.application();
    synchronized (PersistenceFixture.class) {
      if (!ourRegistered) application.registerExtension("com.intellij.facetType", TYPE);
      ourRegistered = true;
    }
    File folder;
    try {
      folder = Files.createTempDirectory("project").toFile();
      File source = new File(folder, "src/com/acme/Shop.java");
      source.getParentFile().mkdirs();
      Files.writeString(source.toPath(), SOURCE);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    project = HostFixture.openProject(folder);
    module = ModuleManager.getInstance(project).getModules()[0];
    file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByPath(folder + "/src/com/acme/Shop.java"));
    base = new Superclass(psiClass("BaseEntity"));
    customer = new Entity(psiClass("Customer"));
    order = new Entity(psiClass("Order"));
    address = new Embeddable(psiClass("Address"));
    base.attributes.add(new Attr(member(base, "id")));
    customer.attributes.add(new Attr(member(customer, "name")));
    orders = new Rel(member(customer, "orders"), order, "customer");
    customer.attributes.add(orders);
    customer.attributes.add(new Emb(member(customer, "address"), address));
    customerOfOrder = new Rel(member(order, "customer"), customer, null);
    order.attributes.add(customerOfOrder);
    listener = new Listener(psiClass("AuditListener"));
    mappings.entities.add(customer);
    mappings.entities.add(order);
    mappings.superclasses.add(base);
    mappings.embeddables.add(address);
    mappings.listeners.add(listener);
    xmlMappings.listeners.add(listener);
    unit = new Unit("shop");
    unit.mappingFiles.add(xmlMappings);
    facet = new TestFacet(module);
    facet.units.add(unit);
    FacetManager.ModifiableFacetModel model = FacetManager.getInstance(module).createModifiableModel();
    model.addFacet(facet);
    model.commit();
  }

  public PsiClass psiClass(String name) {
    for (PsiClass psiClass : PsiTreeUtil.findChildrenOfType(file, PsiClass.class)) {
      if (name.equals(psiClass.getName())) return psiClass;
    }
    throw new AssertionError(name);
  }

  /** The field of the class. */
  public PsiMember member(Obj object, String name) {
    for (PsiMember member : PsiTreeUtil.findChildrenOfType(object.psiClass, PsiMember.class)) {
      if (member instanceof PsiNamedElement && name.equals(((PsiNamedElement)member).getName())) return member;
    }
    throw new AssertionError(name);
  }

  public void close() {
    HostFixture.close(project);
  }

  static class TestFacetType extends FacetType<TestFacet> implements PersistenceFacetType {
    TestFacetType() {
      super(new FacetTypeId<>("persistence"), "persistence", "Persistence");
    }
  }

  public static class TestFacet extends Facet<Object> implements PersistenceFacet {
    public final List<PersistencePackage> units = new ArrayList<>();
    final Map<PersistencePackage, String> dataSourceIds = new HashMap<>();
    long modificationCount;

    TestFacet(Module module) {
      super(TYPE, module, "Persistence", null);
    }

    @NotNull
    public List<PersistencePackage> getPersistenceUnits() {
      return units;
    }

    @NotNull
    public PersistenceMappings getEntityMappings(@NotNull PersistencePackage unit) {
      return ((Unit)unit).annotationMappings();
    }

    public PersistenceMappings getAnnotationEntityMappings() {
      return units.isEmpty() ? null : ((Unit)units.get(0)).annotationMappings();
    }

    public String getDataSourceId(@NotNull PersistencePackage unit) {
      return dataSourceIds.get(unit);
    }

    public void setDataSourceId(@NotNull PersistencePackage unit, String dataSourceId) {
      dataSourceIds.put(unit, dataSourceId);
      modificationCount++;
    }

    @NotNull
    public ConfigFile[] getDescriptors() {
      return new ConfigFile[0];
    }

    public Object getDescriptorsContainer() {
      return null;
    }

    @NotNull
    public ModificationTracker getModificationTracker() {
      return () -> modificationCount;
    }

    @NotNull
    public Class<? extends PersistencePackage> getPersistenceUnitClass() {
      return Unit.class;
    }
  }

  public class Unit implements PersistencePackage, PersistenceUnitModelHelper {
    final String name;
    public final List<PersistenceMappings> mappingFiles = new ArrayList<>();
    public String dataSourceName;
    public boolean valid = true;

    public Unit(String name) {
      this.name = name;
    }

    Mappings annotationMappings() {
      return mappings;
    }

    @NotNull
    public GenericValue<String> getName() {
      return () -> name;
    }

    @NotNull
    public PersistenceUnitModelHelper getModelHelper() {
      return this;
    }

    public PsiFile getContainingFile() {
      return file;
    }

    public Module getModule() {
      return module;
    }

    public PsiManager getPsiManager() {
      return PsiManager.getInstance(project);
    }

    public boolean isValid() {
      return valid;
    }

    @NotNull
    public <T> List<GenericValue<T>> getMappingFiles(@NotNull Class<T> mappingsClass) {
      List<GenericValue<T>> result = new ArrayList<>();
      for (PersistenceMappings m : mappingFiles) {
        if (mappingsClass.isInstance(m)) result.add(() -> mappingsClass.cast(m));
      }
      return result;
    }

    public GenericValue<String> getDataSourceName() {
      return () -> dataSourceName;
    }

    @NotNull
    public Object[] getCacheDependencies() {
      return new Object[0];
    }
  }

  /** Mappings read from annotated classes. */
  public class Mappings implements PersistenceMappings, PersistenceMappingsModelHelper, JamElement {
    final List<PersistentEntity> entities = new ArrayList<>();
    final List<PersistentEmbeddable> embeddables = new ArrayList<>();
    final List<PersistentSuperclass> superclasses = new ArrayList<>();
    final List<PersistenceListener> listeners = new ArrayList<>();
    public final List<PersistenceQuery> queries = new ArrayList<>();

    @NotNull
    public PersistenceMappingsModelHelper getModelHelper() {
      return this;
    }

    public PsiFile getContainingFile() {
      return file;
    }

    public Module getModule() {
      return module;
    }

    public PsiManager getPsiManager() {
      return PsiManager.getInstance(project);
    }

    @NotNull
    public List<PersistentEntity> getPersistentEntities() {
      return entities;
    }

    @NotNull
    public List<PersistentEmbeddable> getPersistentEmbeddables() {
      return embeddables;
    }

    @NotNull
    public List<PersistentSuperclass> getPersistentSuperclasses() {
      return superclasses;
    }

    @NotNull
    public List<PersistenceListener> getPersistentListeners() {
      return listeners;
    }

    @NotNull
    public List<PersistenceQuery> getNamedQueries() {
      return queries;
    }

    @NotNull
    public List<PersistenceQuery> getNamedNativeQueries() {
      return List.of();
    }
  }

  public static class Obj implements PersistentObject, PersistentEntityBaseModelHelper {
    final PsiClass psiClass;
    public final List<PersistentAttribute> attributes = new ArrayList<>();
    public final List<PersistenceQuery> queries = new ArrayList<>();

    Obj(PsiClass psiClass) {
      this.psiClass = psiClass;
    }

    @NotNull
    public GenericValue<PsiClass> getClazz() {
      return () -> psiClass;
    }

    @NotNull
    public PersistentEntityBaseModelHelper getObjectModelHelper() {
      return this;
    }

    public boolean isValid() {
      return true;
    }

    @NotNull
    public List<PersistentAttribute> getAttributes() {
      return attributes;
    }

    @NotNull
    public List<PersistenceQuery> getNamedQueries() {
      return queries;
    }

    @NotNull
    public List<PersistenceQuery> getNamedNativeQueries() {
      return List.of();
    }

    @Override
    public String toString() {
      return psiClass.getName();
    }
  }

  public static class Entity extends Obj implements PersistentEntity {
    Entity(PsiClass psiClass) {
      super(psiClass);
    }
  }

  public static class Embeddable extends Obj implements PersistentEmbeddable {
    Embeddable(PsiClass psiClass) {
      super(psiClass);
    }
  }

  public static class Superclass extends Obj implements PersistentSuperclass {
    Superclass(PsiClass psiClass) {
      super(psiClass);
    }
  }

  public static class Attr implements PersistentAttribute {
    final PsiMember member;
    final String name;

    Attr(PsiMember member) {
      this.member = member;
      name = ((PsiNamedElement)member).getName();
    }

    @NotNull
    public GenericValue<String> getName() {
      return () -> name;
    }

    public PsiMember getPsiMember() {
      return member;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public static class Rel extends Attr implements PersistentRelationshipAttribute, PersistentRelationshipAttributeModelHelper {
    final Obj target;
    final String mappedBy;

    Rel(PsiMember member, Obj target, String mappedBy) {
      super(member);
      this.target = target;
      this.mappedBy = mappedBy;
    }

    @NotNull
    public PersistentRelationshipAttributeModelHelper getAttributeModelHelper() {
      return this;
    }

    @NotNull
    public GenericValue<PsiClass> getTargetEntityClass() {
      return () -> target.psiClass;
    }

    public boolean isInverseSide() {
      return mappedBy != null;
    }

    public String getMappedByAttributeName() {
      return mappedBy;
    }
  }

  public static class Emb extends Attr implements PersistentEmbeddedAttribute {
    final Obj target;

    Emb(PsiMember member, Obj target) {
      super(member);
      this.target = target;
    }

    @NotNull
    public GenericValue<PsiClass> getTargetEmbeddableClass() {
      return () -> target.psiClass;
    }
  }

  public static class Listener implements PersistenceListener {
    final PsiClass psiClass;

    Listener(PsiClass psiClass) {
      this.psiClass = psiClass;
    }

    @NotNull
    public GenericValue<PsiClass> getClazz() {
      return () -> psiClass;
    }
  }
}

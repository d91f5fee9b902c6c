/*
 * Indexes, for each persistence facet in the project, which classes play which persistence roles
 * (entity, embeddable, mapped superclass, entity listener), and collects lazy producers of the
 * named queries declared in the mapping models. Two cached views are built per facet. The XML view
 * reads only the mapping files of each unit and depends on roots, facet type, descriptors and
 * those files. The merged view reads the facet's entity mappings per unit and depends on the
 * out-of-code-block PSI modification count. The public processors walk all persistence facets,
 * pick a view through a getter function and feed roles or queries to a Processor, stopping as soon
 * as it returns false.
 */
package com.intellij.persistence.roles;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetFinder;
import com.intellij.facet.FacetTypeId;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistenceListener;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.model.PersistenceQuery;
import com.intellij.persistence.model.PersistentEmbeddable;
import com.intellij.persistence.model.PersistentEntity;
import com.intellij.persistence.model.PersistentObject;
import com.intellij.persistence.model.PersistentSuperclass;
import com.intellij.persistence.model.helpers.PersistenceMappingsModelHelper;
import com.intellij.persistence.model.helpers.PersistentEntityBaseModelHelper;
import com.intellij.persistence.util.PersistenceCommonUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ArrayUtil;
import com.intellij.util.NotNullFunction;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.xml.GenericValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistenceRoleHolderImpl extends PersistenceRoleHolder {
  private final Project myProject;
  /**
   * Wraps getFacetMergedInfo as a function so processRoles can take the view to read as an
   * argument, the same way as XML_GETTER.
   */
  private static final NotNullFunction<PersistenceFacet, Info> MERGED_GETTER = new NotNullFunction<PersistenceFacet, Info>() {
    @NotNull @Override
    public Info fun(PersistenceFacet dom) {
      return getFacetMergedInfo(dom);
    }
  };
  private static final NotNullFunction<PersistenceFacet, Info> XML_GETTER = new NotNullFunction<PersistenceFacet, Info>() {
    @NotNull @Override
    public Info fun(PersistenceFacet dom) {
      return getFacetXmlInfo(dom);
    }
  };

  /**
   * Per-facet result of one cache computation: map is created by MultiMap.createSet, so the roles
   * under one key are held in a set, and queryProducers gets one lazy producer per entity, per
   * mapped superclass and per mappings model processed.
   */
  private static class Info {
    final MultiMap<String, PersistenceClassRole> map = MultiMap.createSet();
    final List<AtomicNotNullLazyValue<List<PersistenceQuery>>> queryProducers = ContainerUtil.newSmartList();
  }

  public PersistenceRoleHolderImpl(final PsiManager psiManager) {
    myProject = psiManager.getProject();
  }

  /**
   * Returns false only when the processor stopped early, true after every role of the class in
   * every facet was offered.
   */
  public boolean processAllRoles(@NotNull final PsiClass psiClass, @NotNull final Processor<PersistenceClassRole> processor) {
    return processRoles(psiClass, MERGED_GETTER, processor);
  }

  public boolean processXmlRoles(@NotNull final PsiClass aClass, @NotNull final Processor<PersistenceClassRole> processor) {
    return processRoles(aClass, XML_GETTER, processor);
  }

  private boolean processRoles(@NotNull PsiClass psiClass, @NotNull NotNullFunction<PersistenceFacet, Info> infoGetter, @NotNull Processor<PersistenceClassRole> processor) {
    // The key is built by the same getFQN used when filling the map, so two classes with the same
    // qualified name in different files never share roles.
    final String fqn = getFQN(psiClass);
    for (final PersistenceFacet facet : PersistenceCommonUtil.getAllPersistenceFacets(myProject)) {
      for (final PersistenceClassRole classRole : infoGetter.fun(facet).map.get(fqn)) {
        if (!processor.process(classRole)) return false;
      }
    }
    return true;
  }

  /**
   * Walks every role of every class in the merged view; a class mapped in several facets is
   * offered once per facet's role.
   */
  public boolean processAllRoles(@NotNull final Processor<PersistenceClassRole> processor) {
    for (final PersistenceFacet facet : PersistenceCommonUtil.getAllPersistenceFacets(myProject)) {
      for (final PersistenceClassRole classRole : MERGED_GETTER.fun(facet).map.values()) {
        if (!processor.process(classRole)) return false;
      }
    }
    return true;
  }

  @Override
  public boolean processMergedQueries(PersistenceFacet facet, @NotNull Processor<PersistenceQuery> processor) {
    // The query lists are computed only on first iteration here; the lazy value then keeps its
    // list for as long as the cached Info lives.
    for (AtomicNotNullLazyValue<List<PersistenceQuery>> queryProducer : MERGED_GETTER.fun(facet).queryProducers) {
      for (PersistenceQuery query : queryProducer.getValue()) {
        if (!processor.process(query)) return false;
      }
    }
    return true;
  }

  private static Info getFacetXmlInfo(final PersistenceFacet facet) {
    // A disposed module gets a fresh empty Info that is not cached, so no roles are reported for
    // it.
    if (facet.getModule().isDisposed()) return new Info();

    // The value is cached on the facet and recomputed once any object in the dependency set
    // reports a change.
    return CachedValuesManager.getManager(facet.getModule().getProject()).getCachedValue(facet, new CachedValueProvider<Info>() {
      @Nullable
      public Result<Info> compute() {
        final Info info = new Info();
        final Set<Object> dependencies = new HashSet<Object>();
        final Project myProject = facet.getModule().getProject();
        dependencies.add(ProjectRootManager.getInstance(myProject));
        if (facet instanceof Facet) {
          final FacetTypeId typeId = ((Facet)facet).getTypeId();
          // Only a real Facet has a type id, which lets the cache also depend on facets of that
          // type being added or removed.
          dependencies.add(FacetFinder.getInstance(myProject).getAllFacetsOfTypeModificationTracker(typeId));
        }
        // The descriptors container and each unit's file are added only when non-null, so a
        // missing one does not enter the dependency array.
        ContainerUtil.addIfNotNull(facet.getDescriptorsContainer(), dependencies);
        for (final PersistencePackage unit : facet.getPersistenceUnits()) {
          ContainerUtil.addIfNotNull(unit.getContainingFile(), dependencies);
          ContainerUtil.addAll(dependencies, unit.getModelHelper().getCacheDependencies());
          for (GenericValue<PersistenceMappings> mappings : unit.getModelHelper().getMappingFiles(PersistenceMappings.class)) {
            final PersistenceMappings persistenceMappings = mappings.getValue();
            // A mapping file reference that does not resolve is skipped, adding neither a
            // dependency nor roles.
            if (persistenceMappings == null) continue;
            ContainerUtil.addIfNotNull(persistenceMappings.getContainingFile(), dependencies);
            processMappings(info, facet, unit, persistenceMappings);
          }
        }
        return new Result<Info>(info, ArrayUtil.toObjectArray(dependencies));
      }
    });
  }

  private static Info getFacetMergedInfo(final PersistenceFacet facet) {
    if (facet.getModule().isDisposed()) return new Info();

    return CachedValuesManager.getManager(facet.getModule().getProject()).getCachedValue(facet, new CachedValueProvider<Info>() {
      @Nullable
      public Result<Info> compute() {
        final Info info = new Info();
        for (PersistencePackage unit: facet.getPersistenceUnits()) {
          // Here each unit contributes the single mappings object returned by the facet, rather
          // than one per mapping file as in the XML view.
          processMappings(info, facet, unit, facet.getEntityMappings(unit));
        }
        // Unlike the XML view, the only dependency is the out-of-code-block modification count, so
        // any edit outside method bodies in the project invalidates this view.
        return new Result<Info>(info, PsiModificationTracker.OUT_OF_CODE_BLOCK_MODIFICATION_COUNT);
      }
    });
  }

  private static void processMappings(final Info info, final PersistenceFacet facet, final PersistencePackage unit,
                                      final PersistenceMappings mappings) {
    final PersistenceMappingsModelHelper mappingsModelHelper = mappings.getModelHelper();
    List<AtomicNotNullLazyValue<List<PersistenceQuery>>> producers = info.queryProducers;
    for (final PersistentEntity entity : mappingsModelHelper.getPersistentEntities()) {
      // Entities and mapped superclasses each get their own query producer; embeddables and
      // listeners get none.
      processClass(info, entity.getClazz().getValue(), PersistenceClassRoleEnum.ENTITY, entity, unit, facet);
      producers.add(createProducer(entity.getObjectModelHelper()));
    }
    for (final PersistentEmbeddable embeddable : mappingsModelHelper.getPersistentEmbeddables()) {
      processClass(info, embeddable.getClazz().getValue(), PersistenceClassRoleEnum.EMBEDDABLE, embeddable, unit, facet);
    }
    for (final PersistentSuperclass entity : mappingsModelHelper.getPersistentSuperclasses()) {
      processClass(info, entity.getClazz().getValue(), PersistenceClassRoleEnum.MAPPED_SUPERCLASS, entity, unit, facet);
      producers.add(createProducer(entity.getObjectModelHelper()));
    }
    for (final PersistenceListener entityListener : mappingsModelHelper.getPersistentListeners()) {
      processEntityListenerClass(info, entityListener.getClazz().getValue(), entityListener, unit, facet);
    }
    // A last producer covers queries declared at mappings level; e.g. 2 entities and 1 mapped
    // superclass give 4 producers for this mappings object.
    producers.add(createProducer(mappingsModelHelper));
  }

  /**
   * Listener roles carry the listener itself as their persistent object and are keyed like any
   * other class.
   */
  public static void processEntityListenerClass(Info info, final PsiClass psiClass, final PersistenceListener entityListener,
                                                final PersistencePackage unit, final PersistenceFacet facet) {
    processClass(info, psiClass, new PersistenceClassRoleImpl(PersistenceClassRoleEnum.ENTITY_LISTENER, facet, unit, entityListener));
  }

  private static void processClass(Info info, final PsiClass psiClass, final PersistenceClassRoleEnum classRoleEnum,
                                   final PersistentObject persistentObject, final PersistencePackage unit, final PersistenceFacet facet) {

    processClass(info, psiClass, new PersistenceClassRoleImpl(classRoleEnum, facet, unit, persistentObject));
  }

  private static void processClass(Info info, PsiClass psiClass, PersistenceClassRole classRole) {
    // Runs before the null check, so every role added, resolved or not, is a point where a long
    // computation can be cancelled.
    ProgressManager.checkCanceled();

    // A role whose class reference did not resolve is dropped.
    if (psiClass == null) return;

    info.map.putValue(getFQN(psiClass), classRole);
  }

  /**
   * Example: com.a.Foo in a file at /src/com/a/Foo.java gives "com.a.Foo:/src/com/a/Foo.java";
   * with no virtual file the key is just "com.a.Foo". Going through getOriginalFile lets a
   * non-physical copy of the file map to the same key as the original.
   */
  private static String getFQN(@NotNull PsiClass psiClass) {
    String fqn = psiClass.getQualifiedName();

    // use full qualified name + file path as key
    VirtualFile vFile = psiClass.getContainingFile().getOriginalFile().getVirtualFile();
    return vFile == null ? fqn : fqn + ":" + vFile.getPath();
  }

  /**
   * Builds the mappings-level query list: named queries first, then named native queries.
   */
  private static AtomicNotNullLazyValue<List<PersistenceQuery>> createProducer(final PersistenceMappingsModelHelper helper) {
    return new AtomicNotNullLazyValue<List<PersistenceQuery>>() {
      @NotNull
      @Override
      protected List<PersistenceQuery> compute() {
        List<PersistenceQuery> queries = ContainerUtil.newSmartList();
        queries.addAll(helper.getNamedQueries());
        queries.addAll(helper.getNamedNativeQueries());
        return queries;
      }
    };
  }

  /**
   * Same ordering as the mappings-level producer, but reading the queries declared on one entity
   * or mapped superclass.
   */
  private static AtomicNotNullLazyValue<List<PersistenceQuery>> createProducer(@NotNull final PersistentEntityBaseModelHelper helper) {
    return new AtomicNotNullLazyValue<List<PersistenceQuery>>() {
      @NotNull
      @Override
      protected List<PersistenceQuery> compute() {
        List<PersistenceQuery> queries = ContainerUtil.newSmartList();
        queries.addAll(helper.getNamedQueries());
        queries.addAll(helper.getNamedNativeQueries());
        return queries;
      }
    };
  }
}

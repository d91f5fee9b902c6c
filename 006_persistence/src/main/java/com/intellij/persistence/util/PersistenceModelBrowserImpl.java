/*
 * Answers lookups over a persistence model: the persistent objects, attributes, entity listeners
 * and facets that belong to a PSI class, member, mapping file or element, and the relationship
 * attributes on the other side of an association. Most lookups return lazy ExecutorsQuery objects
 * whose executors run only when the query is iterated, and they stop as soon as the consumer
 * returns false. The object, listener and target-object queries read the optional role filter in
 * myFilter when they run. Attribute data per class and the mapping-file-to-unit table per project
 * are cached in CachedValues kept as user data on the class or the project.
 */
package com.intellij.persistence.util;

import com.intellij.facet.FacetFinder;
import com.intellij.facet.FacetType;
import com.intellij.jam.JamElement;
import com.intellij.jam.model.util.JamCommonUtil;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.facet.PersistenceFacetType;
import com.intellij.persistence.model.PersistenceListener;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.model.PersistentAttribute;
import com.intellij.persistence.model.PersistentEmbeddable;
import com.intellij.persistence.model.PersistentEmbeddedAttribute;
import com.intellij.persistence.model.PersistentObject;
import com.intellij.persistence.model.PersistentRelationshipAttribute;
import com.intellij.persistence.model.PersistentTransientAttribute;
import com.intellij.persistence.roles.PersistenceClassRole;
import com.intellij.persistence.roles.PersistenceClassRoleEnum;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ArrayQuery;
import com.intellij.util.EmptyQuery;
import com.intellij.util.ExecutorsQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.descriptors.ConfigFile;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.DomUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistenceModelBrowserImpl implements PersistenceModelBrowser {

  /**
   * Shared instance; setRoleFilter asserts it is not called on this one, so with assertions
   * enabled the shared instance always keeps a null filter.
   */
  public static final PersistenceModelBrowserImpl INSTANCE = new PersistenceModelBrowserImpl();

  /**
   * A null filter accepts every role. The executors read this field when a query is iterated, not
   * when it is built, so a filter set after a query was created still applies to it.
   */
  private Condition<PersistenceClassRole> myFilter;

  @NotNull
  public PersistenceModelBrowser setRoleFilter(Condition<PersistenceClassRole> filter) {
    // Only checked when JVM assertions are enabled.
    assert this != INSTANCE;
    myFilter = filter;
    // Returns the same instance so the call can be chained with a query method.
    return this;
  }

  public boolean acceptsRole(PersistenceClassRole role) {
    // The same test is written inline in queryPersistenceListeners and queryPersistentObjects.
    return myFilter == null || myFilter.value(role);
  }

  @NotNull
  public Query<PersistentObject> queryPersistentObjectHierarchy(PersistentObject object) {
    // Yields the given object first, then the persistent objects of each superclass reached by
    // JamCommonUtil.processSuperClassList, starting from the direct superclass. Superclass objects
    // are looked up with no role type restriction, so only myFilter narrows them.
    return new ExecutorsQuery<PersistentObject, PersistentObject>(object, Collections.singletonList(new QueryExecutor<PersistentObject, PersistentObject>() {
      public boolean execute(@NotNull PersistentObject queryParameters, @NotNull Processor<PersistentObject> consumer) {
        final PsiClass firstClass = queryParameters.getClazz().getValue();
        // Without a resolved class there is no hierarchy, so the result is the object alone.
        if (firstClass == null) return consumer.process(queryParameters);
        if (!consumer.process(queryParameters)) return false;
        // Tells apart the two reasons the superclass walk can stop: reaching the starting class
        // again (a cycle) or the consumer asking to stop.
        final Ref<Boolean> first = Ref.create(false);
        final Collection<PsiClass> inheritors = new SmartList<PsiClass>();
        final Processor<PsiClass> processor = new Processor<PsiClass>() {
          public boolean process(final PsiClass aClass) {
            // the hierarchy looped back to the starting class
            if (firstClass.equals(aClass)) {
              first.set(true);
              return false;
            }
            else {
              // A false result from forEach means the consumer stopped, and it is passed back to
              // end the walk.
              return queryPersistentObjects(aClass).forEach(consumer);
            }
          }
        };
        // When the walk reports it was cut short, the cycle case counts as a completed iteration.
        // For example, with A extends B extends A, starting at A yields A's object, then B's
        // objects; the walk then meets A, sets first, and execute returns true.
        if (!JamCommonUtil.processSuperClassList(firstClass.getSuperClass(), inheritors, processor)) {
          return first.get();
        }
        return true;
      }
    }));
  }

  @NotNull
  public Query<PersistentAttribute> queryAttributes(PersistentObject object) {
    QueryExecutor<PersistentAttribute, PersistentObject> queryExecutor = new QueryExecutor<PersistentAttribute, PersistentObject>() {
      public boolean execute(@NotNull PersistentObject queryParameters, @NotNull final Processor<PersistentAttribute> consumer) {
        // Created inside execute, so each iteration of the query starts with an empty name set.
        final THashSet<String> visitedNames = new THashSet<String>();
        return queryPersistentObjectHierarchy(queryParameters).forEach(new Processor<PersistentObject>() {
          public boolean process(final PersistentObject persistentObject) {
            for (PersistentAttribute attribute : persistentObject.getObjectModelHelper().getAttributes()) {
              // property accessors already seen lower in the hierarchy are skipped
              if (attribute instanceof JamElement && attribute.getPsiMember() instanceof PsiMethod && !visitedNames.add(attribute.getName().getValue())) continue;
              if (!consumer.process(attribute)) return false;
            }
            return true;
          }
        });
      }
    };
    return new ExecutorsQuery<PersistentAttribute, PersistentObject>(object, Collections.singletonList(queryExecutor));
  }

  @NotNull
  public Query<PersistentObject> queryTargetPersistentObjects(final PersistentRelationshipAttribute attribute) {
    // Only ENTITY roles of the target class count; a null target class gives an empty query.
    return queryPersistentObjects(PersistenceCommonUtil.getTargetClass(attribute), PersistenceClassRoleEnum.ENTITY);
  }

  @NotNull
  public Query<PersistentObject> queryTargetPersistentObjects(PersistentEmbeddedAttribute attribute) {
    // An embedded attribute that is itself an embeddable is its own target and is returned as a
    // one-element query; otherwise the EMBEDDABLE roles of the target class are searched.
    if (attribute instanceof PersistentEmbeddable) {
      return new ArrayQuery<PersistentObject>(((PersistentEmbeddable)attribute));
    } else {
      return queryPersistentObjects(PersistenceCommonUtil.getTargetClass(attribute), PersistenceClassRoleEnum.EMBEDDABLE);
    }
  }

  @NotNull
  public Query<PersistenceListener> queryPersistenceListeners(final PsiClass psiClass) {
    if (psiClass == null) {
      return EmptyQuery.getEmptyQuery();
    }

    return new ExecutorsQuery<PersistenceListener, PsiClass>(psiClass, Collections.singletonList(new QueryExecutor<PersistenceListener, PsiClass>() {
      public boolean execute(@NotNull PsiClass queryParameters, @NotNull Processor<PersistenceListener> consumer) {
        for (final PersistenceClassRole role : PersistenceCommonUtil.getPersistenceRoles(queryParameters)) {
          final PersistenceListener listener = role.getEntityListener();
          if (listener != null && (myFilter == null || myFilter.value(role)) && !consumer.process(listener)) {
            return false;
          }
        }
        return true;
      }
    }));
  }

  @NotNull
  public Query<PersistentObject> queryPersistentObjects(PsiClass psiClass) {
    return queryPersistentObjects(psiClass, null);
  }

  @NotNull
  public Query<PersistentObject> queryPersistentObjects(final PsiClass psiClass, final PersistenceClassRoleEnum type) {
    if (psiClass == null) {
      return EmptyQuery.getEmptyQuery();
    }

    return new ExecutorsQuery<PersistentObject, PsiClass>(psiClass, Collections.singletonList(new QueryExecutor<PersistentObject, PsiClass>() {
      public boolean execute(@NotNull PsiClass queryParameters, @NotNull Processor<PersistentObject> consumer) {
        for (final PersistenceClassRole role : PersistenceCommonUtil.getPersistenceRoles(queryParameters)) {
          final PersistentObject obj = role.getPersistentObject();
          if (obj != null && (myFilter == null || myFilter.value(role)) && (type == null || type == role.getType()) && !consumer.process(obj)) {
            return false;
          }
        }
        return true;
      }
    }));
  }

  @NotNull
  public Query<PersistentRelationshipAttribute> queryTheOtherSideAttributes(final PersistentRelationshipAttribute relationAttribute, final boolean inverseOnly) {
    final PsiMember thisMember = relationAttribute.getPsiMember();
    // An attribute with no PSI member or no containing class has no counterpart to search for.
    if (thisMember == null) {
      return EmptyQuery.getEmptyQuery();
    }

    final PsiClass thisClass = thisMember.getContainingClass();
    if (thisClass == null) {
      return EmptyQuery.getEmptyQuery();
    }

    final SmartList<QueryExecutor<PersistentRelationshipAttribute, PersistentRelationshipAttribute>> queryExecutors = new SmartList<QueryExecutor<PersistentRelationshipAttribute, PersistentRelationshipAttribute>>();

    for (final PersistentObject object : queryTargetPersistentObjects(relationAttribute)) {
      queryExecutors.add(new QueryExecutor<PersistentRelationshipAttribute, PersistentRelationshipAttribute>() {
        public boolean execute(@NotNull PersistentRelationshipAttribute queryParameters, @NotNull Processor<PersistentRelationshipAttribute> consumer) {
          // queryParameters is the attribute this query was built for.
          return queryTheOtherSideAttributes(queryParameters, inverseOnly, object).forEach(consumer); 
        }
      });
    }

    return new ExecutorsQuery<PersistentRelationshipAttribute,PersistentRelationshipAttribute>(relationAttribute, queryExecutors);
  }

  @NotNull
  public Query<PersistentRelationshipAttribute> queryTheOtherSideAttributes(final PersistentRelationshipAttribute relationAttribute, final boolean inverseOnly, final PersistentObject targetEntity) {

    final boolean thisInverse = relationAttribute.getAttributeModelHelper().isInverseSide();
    // When only inverse attributes are wanted and this attribute is itself the inverse side,
    // nothing is returned.
    if (inverseOnly && thisInverse) {
      return EmptyQuery.getEmptyQuery();
    }

    final PsiMember thisMember = relationAttribute.getPsiMember();
    if (thisMember == null) {
      return EmptyQuery.getEmptyQuery();
    }

    final PsiClass thisClass = thisMember.getContainingClass();
    if (thisClass == null) {
      return EmptyQuery.getEmptyQuery();
    }

    // The name and mappedBy of this attribute are read once here, when the query is built, not
    // each time it runs.
    final String thisName = relationAttribute.getName().getValue();
    final String thisMappedBy = relationAttribute.getAttributeModelHelper().getMappedByAttributeName();

    return new ExecutorsQuery<PersistentRelationshipAttribute, PersistentRelationshipAttribute>(relationAttribute, Collections.singletonList(new QueryExecutor<PersistentRelationshipAttribute, PersistentRelationshipAttribute>() {
      public boolean execute(@NotNull PersistentRelationshipAttribute queryParameters, @NotNull final Processor<PersistentRelationshipAttribute> consumer) {
        // A null targetEntity yields nothing.
        if (targetEntity != null) {
          return PersistenceModelBrowserImpl.this.queryAttributes(targetEntity).forEach(new Processor<PersistentAttribute>() {
            public boolean process(final PersistentAttribute attributeBase) {
              if (attributeBase instanceof PersistentRelationshipAttribute) {
                final PersistentRelationshipAttribute targetAttribute = (PersistentRelationshipAttribute)attributeBase;
                final PsiClass targetTargetClass = targetAttribute.getTargetEntityClass().getValue();
                // The candidate must point back at exactly this attribute's containing class; a
                // candidate targeting a superclass of it is skipped.
                if (!thisClass.getManager().areElementsEquivalent(thisClass, targetTargetClass)) return true;
                final boolean thatInverse = targetAttribute.getAttributeModelHelper().isInverseSide();
                // With inverseOnly, owning-side candidates are skipped.
                if (inverseOnly && !thatInverse) return true;
                final String thatMappedBy = targetAttribute.getAttributeModelHelper().getMappedByAttributeName();
                // A match on either mappedBy direction is enough; returning false here only
                // happens when the consumer asks to stop.
                if (((thisMappedBy != null && thisMappedBy.equals(attributeBase.getName().getValue())) ||
                    (thatMappedBy != null && thatMappedBy.equals(thisName))) && !consumer.process(targetAttribute)) return false;
              }
              return true;
            }
          });
        }
        return true;
      }
    }));
  }

  /**
   * Key under which the per-class attribute cache is stored on the class's user data.
   */
  private static final Key<CachedValue<AttributeInfo>> MEMBER_PERSISTENT_ATTRIBUTES_KEY = Key.create("MEMBER_PERSISTENT_ATTRIBUTES_KEY");


  /**
   * memberAttributes maps each PSI member to the non-transient attributes, from all roles of the
   * class, that are backed by it. objectAttributes maps each persistent object of the class to its
   * full attribute list, transient attributes included.
   */
  private static class AttributeInfo {
    Map<PsiMember, Collection<PersistentAttribute>> memberAttributes;
    Map<PersistentObject,  Collection<? extends PersistentAttribute>> objectAttributes;
  }

  @Nullable
  private static AttributeInfo getAttributeInfo(PsiClass aClass) {
    if (aClass == null || !aClass.isValid()) return null;

    final PsiClass originalClass = (PsiClass)aClass.getOriginalElement();
    final PsiClass containingClass = originalClass != null ? originalClass : aClass;
    
    CachedValue<AttributeInfo> data = containingClass.getUserData(MEMBER_PERSISTENT_ATTRIBUTES_KEY);
    if (data == null) {
      // The cache entry is created on first lookup and then reused; getValue recomputes only when
      // a dependency has changed.
      data = CachedValuesManager.getManager(containingClass.getProject()).createCachedValue(new CachedValueProvider<AttributeInfo>() {

        public CachedValueProvider.Result<AttributeInfo> compute() {
          final PersistenceClassRole[] classRoles = PersistenceCommonUtil.getPersistenceRoles(containingClass);
          if (classRoles.length == 0) {
            // A class with no roles caches null until the next PSI modification anywhere, so a
            // class that gains a role later is picked up.
            return new CachedValueProvider.Result<AttributeInfo>(null, PsiModificationTracker.MODIFICATION_COUNT);
          }

          // Dependencies are the class plus the modification tracker of each facet that
          // contributes a persistent object; a change to any of them rebuilds the info.
          final HashSet<Object> dependencyItemsList = new HashSet<Object>();
          dependencyItemsList.add(containingClass);

          // Stays null when roles exist but none has a persistent object, and null is then cached
          // against the class only.
          AttributeInfo info = null;

          for (PersistenceClassRole classRole : classRoles) {
            final PersistentObject persistentObject = classRole.getPersistentObject();
            if (persistentObject != null) {
              if (info == null) {
                info = new AttributeInfo();
                info.memberAttributes = new THashMap<PsiMember, Collection<PersistentAttribute>>();
                info.objectAttributes = new THashMap<PersistentObject, Collection<? extends PersistentAttribute>>();
              }
              final PersistenceFacet facet = classRole.getFacet();
              dependencyItemsList.add(facet.getModificationTracker());
              final List<? extends PersistentAttribute> attributes = persistentObject.getObjectModelHelper().getAttributes();
              info.objectAttributes.put(persistentObject, attributes);
              for (PersistentAttribute attributeBase : attributes) {
                // Transient attributes stay out of the member map but remain in objectAttributes.
                if (attributeBase instanceof PersistentTransientAttribute) continue;
                final PsiMember member = attributeBase.getPsiMember();
                if (member == null) continue;
                // One member can back several attributes, for instance when two roles map the same
                // field; a set collects them and drops repeats of an equal attribute.
                Collection<PersistentAttribute> attrs = info.memberAttributes.get(member);
                if (attrs == null) {
                  attrs = new THashSet<PersistentAttribute>();
                  info.memberAttributes.put(member, attrs);
                }
                attrs.add(attributeBase);
              }
            }
          }
          final Object[] dependencyItems = dependencyItemsList.toArray();
          return new CachedValueProvider.Result<AttributeInfo>(info, dependencyItems);
        }
      }, false);
      containingClass.putUserData(MEMBER_PERSISTENT_ATTRIBUTES_KEY, data);
    }
    return data.getValue();
  }

  @NotNull
  public List<PersistentAttribute> getPersistenceAttributes(final PsiMember psiMember) {
    if (psiMember == null || !psiMember.isValid()) return Collections.emptyList();
    final AttributeInfo attributeInfo = getAttributeInfo(psiMember.getContainingClass());
    if (attributeInfo == null) return Collections.emptyList();
    Collection<PersistentAttribute> attributes = attributeInfo.memberAttributes.get(psiMember);
    return attributes == null ?
           Collections.<PersistentAttribute>emptyList() :
           new SmartList<PersistentAttribute>(attributes);
  }

  @NotNull
  public List<PersistentAttribute> getPersistenceAttributes(final PersistentObject object, final PsiMember member) {
    // Returns empty only when both arguments are null or invalid; otherwise the class comes from
    // the member when it is non-null, else from the object.
    if ((object == null || !object.isValid()) &&
        (member == null || !member.isValid())) return Collections.emptyList();
    PsiClass psiClass = member != null ? member.getContainingClass() : object.getClazz().getValue();
    final AttributeInfo attributeInfo = getAttributeInfo(psiClass);
    if (attributeInfo == null) return Collections.emptyList();
    final Collection<PersistentAttribute> attrs1 = member == null ? null : attributeInfo.memberAttributes.get(member);
    final Collection<? extends PersistentAttribute> attrs2 = object == null ? null : attributeInfo.objectAttributes.get(object);
    // A member that was given but backs no attribute makes the answer empty even if the object has
    // attributes.
    if (attrs1 == null) {
      return attrs2 != null && member == null ?
             new ArrayList<PersistentAttribute>(attrs2) :
             Collections.<PersistentAttribute>emptyList();
    }
    // An object that was given but is not among the class's persistent objects makes the answer
    // empty.
    if (attrs2 == null) {
      return object != null ?
             Collections.<PersistentAttribute>emptyList() : new ArrayList<PersistentAttribute>(attrs1);
    }
    final ArrayList<PersistentAttribute> result = new ArrayList<PersistentAttribute>(attrs2);
    result.retainAll(attrs1);
    return result;
  }

  @NotNull
  public List<PersistenceFacet> getPersistenceFacets(@NotNull PersistencePackage unit) {
    List<PersistenceFacet> result = new ArrayList<PersistenceFacet>();
    final Module module = unit.getModule();
    List<PersistenceFacet> facets = module == null ?
                                    PersistenceCommonUtil.getAllPersistenceFacets(unit.getPsiManager().getProject()) :
                                    PersistenceCommonUtil.getAllPersistenceFacets(module);
    for (PersistenceFacet facet : facets) {
      if (facet.getPersistenceUnits().contains(unit)) {
        result.add(facet);
      }
    }
    return result;                      
  }

  /**
   * Project-wide cache mapping each mapping XML file to the persistence units that use it.
   */
  private static final Key<CachedValue<Map<XmlFile, Collection<PersistencePackage>>>> PERSISTENCE_UNITS_KEY =
    Key.create("PERSISTENCE_UNITS_KEY");

  @NotNull
  public List<PersistencePackage> getPersistenceUnits(PersistenceMappings mappings) {
    if (mappings instanceof JamElement) {
      final Module module = mappings.getModule();
      ArrayList<PersistencePackage> result = new ArrayList<PersistencePackage>();
      for (PersistenceFacet facet : PersistenceCommonUtil.getAllPersistenceFacets(module)) {
        if (facet.getAnnotationEntityMappings() != null) {
          result.addAll(facet.getPersistenceUnits());
        }
      }
      return result;
    } else if (mappings instanceof DomElement) {
      XmlFile xmlFile = DomUtil.getFile((DomElement)mappings);
      if (!xmlFile.isValid()) return Collections.emptyList();

      // Looked up by the original file so that a copy of a mapping file finds the units of the
      // file it came from.
      xmlFile = (XmlFile)xmlFile.getOriginalFile();
      final Project project = xmlFile.getProject();
      CachedValue<Map<XmlFile, Collection<PersistencePackage>>> value = project.getUserData(PERSISTENCE_UNITS_KEY);
      if (value == null) {
        value = CachedValuesManager.getManager(xmlFile.getProject()).createCachedValue(new CachedValueProvider<Map<XmlFile, Collection<PersistencePackage>>>() {
          public CachedValueProvider.Result<Map<XmlFile, Collection<PersistencePackage>>> compute() {
            // Collects what the table depends on: the all-facets tracker of each persistence facet
            // type and the file of each unit. Adding, removing or editing any of them rebuilds the
            // table.
            THashSet set = new THashSet();
            FacetFinder facetFinder = FacetFinder.getInstance(project);
            for (FacetType facetType : FacetType.EP_NAME.getExtensions()) {
              if (facetType instanceof PersistenceFacetType) {
                set.add(facetFinder.getAllFacetsOfTypeModificationTracker(facetType.getId()));
              }
            }
            // Inverts the facet, unit and mapping structure: each mapping file gets the set of
            // units whose DOM mappings it holds, so a unit appears once per file even when listed
            // through several facets.
            Map<XmlFile, Collection<PersistencePackage>> result = new THashMap<XmlFile, Collection<PersistencePackage>>();
            for (PersistenceFacet facet : PersistenceCommonUtil.getAllPersistenceFacets(project)) {
              for (PersistencePackage unit : facet.getPersistenceUnits()) {
                ContainerUtil.addIfNotNull(set, unit.getContainingFile());
                for (PersistenceMappings mappings : PersistenceCommonUtil.getDomEntityMappings(PersistenceMappings.class, unit, facet)) {
                  XmlFile xmlFile = DomUtil.getFile((DomElement)mappings);
                  Collection<PersistencePackage> persistenceUnits = result.get(xmlFile);
                  if (persistenceUnits == null) {
                    persistenceUnits = new THashSet<PersistencePackage>();
                    result.put(xmlFile, persistenceUnits);
                  }
                  persistenceUnits.add(unit);
                }
              }
            }
            final Object[] dependencyObjects = set.toArray();
            return new CachedValueProvider.Result<Map<XmlFile,Collection<PersistencePackage>>>(result, dependencyObjects);
          }
        }, false);
        project.putUserData(PERSISTENCE_UNITS_KEY, value);
      }
      final Map<XmlFile, Collection<PersistencePackage>> map = value.getValue();
      // Guards against the cached value coming back null.
      if (map == null) return Collections.emptyList();

      final Collection<PersistencePackage> units = map.get(xmlFile);
      // Returns a copy so callers cannot change the cached set.
      return units == null ? Collections.<PersistencePackage>emptyList() : new ArrayList<PersistencePackage>(units);

    } else {
      throw new AssertionError();
    }
  }

  @NotNull
  public Query<PersistenceFacet> queryPersistenceFacets(PsiElement element) {
    if (element == null) return EmptyQuery.getEmptyQuery();
    return new ExecutorsQuery<PersistenceFacet, PsiElement>(element, Collections.singletonList(new QueryExecutor<PersistenceFacet, PsiElement>() {
      public boolean execute(@NotNull PsiElement queryParameters, @NotNull Processor<PersistenceFacet> consumer) {
        final PsiFile containingFile = element.getContainingFile();
        if (containingFile instanceof XmlFile) {
          for (final PersistenceFacet curFacet : PersistenceCommonUtil.getAllPersistenceFacets(element.getProject())) {
            for (ConfigFile configFile : curFacet.getDescriptors()) {
              // A facet is passed once per matching descriptor and once more per matching unit.
              if (element.getManager().areElementsEquivalent(configFile.getPsiFile(), containingFile) && !consumer.process(curFacet)) {
                return false;
              }
            }
            for (PersistencePackage unit : curFacet.getPersistenceUnits()) {
              if (element.getManager().areElementsEquivalent(unit.getContainingFile(), containingFile) && !consumer.process(curFacet)) {
                return false;
              }
            }
          }
          // Treats the file as a mapping file when its DOM root is a PersistenceMappings element.
          DomFileElement<DomElement> fileElement = DomManager.getDomManager(element.getProject()).getFileElement((XmlFile)containingFile, DomElement.class);
          if (fileElement != null) {
            final DomElement rootElement = fileElement.getRootElement();
            if (rootElement instanceof PersistenceMappings) {
              List<PersistencePackage> units = PersistenceModelBrowserImpl.this.getPersistenceUnits((PersistenceMappings)rootElement);
              for (PersistencePackage unit : units) {
                if (!ContainerUtil.process(PersistenceModelBrowserImpl.this.getPersistenceFacets(unit), consumer)) return false;
              }
            }
          }
        }
        else if (element.getLanguage() == StdFileTypes.JAVA.getLanguage()) {
          // Elements outside any class, such as a package statement, get no role-based facets
          // here.
          final PsiClass psiClass = PsiTreeUtil.getParentOfType(element, PsiClass.class);
          if (psiClass != null) {
            final PersistenceClassRole[] roles = PersistenceCommonUtil.getPersistenceRoles(psiClass);
            for (PersistenceClassRole role : roles) {
              if (!consumer.process(role.getFacet())) return false;
            }
          }
        }
        // Runs for XML and Java elements alike, after the file-specific facets, unless the
        // consumer already stopped.
        final Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module != null) {
          final List<PersistenceFacet> facets = PersistenceCommonUtil.getAllPersistenceFacets(module);
          return ContainerUtil.process(facets, consumer);
        }
        return true;
      }
    }));
  }

}

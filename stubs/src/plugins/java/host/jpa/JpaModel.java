// Stands in for the host platform: written from the plug-in's callers, plain.
package host.jpa;

import com.intellij.ide.presentation.Presentation;
import com.intellij.jam.JamElement;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.model.PersistenceListener;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.model.PersistenceQuery;
import com.intellij.persistence.model.PersistentAttribute;
import com.intellij.persistence.model.PersistentEmbeddable;
import com.intellij.persistence.model.PersistentEmbeddedAttribute;
import com.intellij.persistence.model.PersistentEntity;
import com.intellij.persistence.model.PersistentRelationshipAttribute;
import com.intellij.persistence.model.PersistentSuperclass;
import com.intellij.persistence.model.PersistentTransientAttribute;
import com.intellij.persistence.model.helpers.PersistenceMappingsModelHelper;
import com.intellij.persistence.model.helpers.PersistenceUnitModelHelper;
import com.intellij.persistence.model.helpers.PersistentEntityBaseModelHelper;
import com.intellij.persistence.model.helpers.PersistentRelationshipAttributeModelHelper;
import com.intellij.persistence.model.PersistentEntityBase;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.xml.GenericValue;
import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.ModifiersTree;
import com.sun.source.tree.ParameterizedTypeTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.java.JavaClassElement;
import org.jetbrains.uast.java.JavaPsiType;
import org.jetbrains.uast.java.JavaVariableElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.lang.model.element.Modifier;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's JPA support's model of a module: the persistence units its META-INF/persistence.xml
 * files declare, and the mappings its Java files' annotations give (@Entity, @Embeddable and
 * @MappedSuperclass classes; their fields with @Id, @EmbeddedId, @Embedded, @OneToMany, @ManyToOne,
 * @OneToOne, @ManyToMany with mappedBy and targetEntity, @Transient). Each unit holds every mapped
 * class of the module.
 */
public class JpaModel {
  private static final String[] RELATIONS = {"OneToMany", "ManyToOne", "OneToOne", "ManyToMany"};

  final Module myModule;
  final List<Unit> myUnits = new ArrayList<>();
  final Mappings myMappings = new Mappings();
  final Map<String, MappedClass> myObjects = new LinkedHashMap<>();
  final List<File> myDescriptors = new ArrayList<>();

  JpaModel(@NotNull Module module, @NotNull File folder) {
    myModule = module;
    List<File> javaFiles = new ArrayList<>();
    collect(folder, myDescriptors, javaFiles);
    for (File descriptor : myDescriptors) readUnits(descriptor);
    List<JavaClassElement> classes = new ArrayList<>();
    for (File file : javaFiles) {
      PsiFile psiFile = psiFile(file);
      if (psiFile != null) classes.addAll(PsiTreeUtil.findChildrenOfType(psiFile, JavaClassElement.class));
    }
    for (JavaClassElement psiClass : classes) {
      String kind = annotation(psiClass.getTree(), "Entity", "Embeddable", "MappedSuperclass");
      if (kind == null || psiClass.getQualifiedName() == null) continue;
      MappedClass object = kind.equals("Entity") ? new Entity(psiClass) : kind.equals("Embeddable") ? new Embeddable(psiClass) : new Superclass(psiClass);
      myObjects.put(psiClass.getQualifiedName(), object);
    }
    for (MappedClass object : myObjects.values()) readAttributes(object);
  }

  /** The persistence.xml files under META-INF folders and the Java files, leaving out the host's and builds' folders. */
  private static void collect(File dir, List<File> descriptors, List<File> javaFiles) {
    File[] files = dir.listFiles();
    if (files == null) return;
    java.util.Arrays.sort(files);
    for (File file : files) {
      String name = file.getName();
      if (file.isDirectory()) {
        if (!name.startsWith(".") && !name.equals("target") && !name.equals("out")) collect(file, descriptors, javaFiles);
      }
      else if (name.equals("persistence.xml") && dir.getName().equals("META-INF")) descriptors.add(file);
      else if (name.endsWith(".java")) javaFiles.add(file);
    }
  }

  private PsiFile psiFile(File file) {
    VirtualFile vFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    return vFile == null ? null : PsiManager.getInstance(myModule.getProject()).findFile(vFile);
  }

  private void readUnits(File descriptor) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
      // A unit's class, jar-file, mapping-file and exclude-unlisted-classes elements are not read
      // in this stub, unlike JPA, where they choose which classes a unit manages. So every unit
      // gets all of the module's annotated classes.
      for (Element unit : children(root, "persistence-unit")) {
        String dataSource = null;
        for (String tag : new String[]{"non-jta-data-source", "jta-data-source"}) {
          for (Element e : children(unit, tag)) dataSource = e.getTextContent().trim();
        }
        myUnits.add(new Unit(unit.getAttribute("name"), dataSource, descriptor));
      }
    }
    catch (Exception e) {
      com.intellij.openapi.diagnostic.Logger.getInstance(JpaModel.class).warn("cannot read " + descriptor + ": " + e);
    }
  }

  private static List<Element> children(Element element, String tag) {
    List<Element> result = new ArrayList<>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(((Element)n).getLocalName() != null ? ((Element)n).getLocalName() : ((Element)n).getTagName())) {
        result.add((Element)n);
      }
    }
    return result;
  }

  private void readAttributes(MappedClass object) {
    // Only fields are read here, so annotations placed on getters (JPA's property access) are not
    // modelled in this stub.
    for (JavaVariableElement field : PsiTreeUtil.getChildrenOfTypeAsList(object.myClass, JavaVariableElement.class)) {
      VariableTree tree = field.getVariableTree();
      if (tree.getModifiers().getFlags().contains(Modifier.STATIC)) continue;
      String type = tree.getType().toString();
      String relation = annotation(tree, RELATIONS);
      Attribute attribute;
      if (relation != null) {
        String target = value(tree, relation, "targetEntity");
        if (target == null) target = elementType(tree.getType());
        attribute = new Relationship(field, relation, type, find(target.replaceAll("\\.class$", "")), value(tree, relation, "mappedBy"));
      }
      else if (annotation(tree, "Embedded", "EmbeddedId") != null) {
        attribute = new Embedded(field, annotation(tree, "EmbeddedId") != null, type, find(type));
      }
      else if (annotation(tree, "Transient") != null || tree.getModifiers().getFlags().contains(Modifier.TRANSIENT)) {
        attribute = new Transient(field, type);
      }
      else {
        // Any field without a relation, embedding or transient mark counts as "Basic" or "Id" in
        // this stub. JPA's other field mappings, such as @Version or @ElementCollection, get no
        // kind of their own.
        attribute = new Attribute(field, annotation(tree, "Id") != null ? "Id" : "Basic", type);
      }
      object.myAttributes.add(attribute);
    }
  }

  /** The mapped class a type names (its simple or qualified name), if the module maps one. */
  @Nullable
  MappedClass find(String typeName) {
    String name = typeName.replaceAll("<.*", "").trim();
    MappedClass object = myObjects.get(name);
    if (object != null) return object;
    for (MappedClass o : myObjects.values()) {
      if (name.equals(o.myClass.getName())) return o;
    }
    return null;
  }

  /** The element type of a collection type (its last type argument), or the type itself. */
  private static String elementType(Tree type) {
    if (type instanceof ParameterizedTypeTree) {
      List<? extends Tree> arguments = ((ParameterizedTypeTree)type).getTypeArguments();
      if (!arguments.isEmpty()) return arguments.get(arguments.size() - 1).toString();
    }
    return type.toString();
  }

  private static ModifiersTree modifiers(Tree tree) {
    return tree instanceof ClassTree ? ((ClassTree)tree).getModifiers() : tree instanceof VariableTree ? ((VariableTree)tree).getModifiers() : null;
  }

  /** Which of the annotations (by their simple names, written simple or qualified) the declaration has. */
  @Nullable
  private static String annotation(Tree tree, String... names) {
    ModifiersTree modifiers = modifiers(tree);
    if (modifiers == null) return null;
    // Annotations are matched by their simple name only, with no import resolved. In this stub, an
    // annotation of the same name from any package counts as the JPA one.
    for (AnnotationTree annotation : modifiers.getAnnotations()) {
      Tree type = annotation.getAnnotationType();
      String simple = type instanceof MemberSelectTree ? ((MemberSelectTree)type).getIdentifier().toString() : type.toString();
      for (String name : names) {
        if (name.equals(simple)) return name;
      }
    }
    return null;
  }

  /** The text of the annotation's argument (a string's value, or the expression as written). */
  @Nullable
  private static String value(Tree tree, String annotationName, String argument) {
    for (AnnotationTree annotation : modifiers(tree).getAnnotations()) {
      if (!annotation.getAnnotationType().toString().endsWith(annotationName)) continue;
      for (ExpressionTree e : annotation.getArguments()) {
        if (e instanceof AssignmentTree && ((AssignmentTree)e).getVariable().toString().equals(argument)) {
          ExpressionTree v = ((AssignmentTree)e).getExpression();
          return v instanceof LiteralTree ? String.valueOf(((LiteralTree)v).getValue()) : v.toString();
        }
      }
    }
    return null;
  }

  private static <T> GenericValue<T> value(T value) {
    return () -> value;
  }

  /** A persistence unit of a persistence.xml. */
  @Presentation(typeName = "Persistence Unit")
  public class Unit implements PersistencePackage, PersistenceUnitModelHelper {
    final String myName;
    final String myDataSourceName;
    final File myDescriptor;

    Unit(String name, String dataSourceName, File descriptor) {
      myName = name;
      myDataSourceName = dataSourceName;
      myDescriptor = descriptor;
    }

    @NotNull
    public GenericValue<String> getName() {
      return value(myName);
    }

    @NotNull
    public PersistenceUnitModelHelper getModelHelper() {
      return this;
    }

    public PsiFile getContainingFile() {
      return psiFile(myDescriptor);
    }

    public Module getModule() {
      return myModule;
    }

    public PsiManager getPsiManager() {
      return PsiManager.getInstance(myModule.getProject());
    }

    public boolean isValid() {
      return !myModule.isDisposed() && myDescriptor.isFile();
    }

    @NotNull
    public <T> List<GenericValue<T>> getMappingFiles(@NotNull Class<T> mappingsClass) {
      // orm.xml mapping files are never listed in this stub, so mappings declared in XML instead
      // of annotations do not appear in the model.
      return new ArrayList<>();
    }

    public GenericValue<String> getDataSourceName() {
      return value(myDataSourceName);
    }

    @NotNull
    public Object[] getCacheDependencies() {
      return new Object[0];
    }

    Project getProject() {
      return myModule.getProject();
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  /** The mappings the annotated classes give. */
  public class Mappings implements PersistenceMappings, PersistenceMappingsModelHelper, JamElement {
    @NotNull
    public PersistenceMappingsModelHelper getModelHelper() {
      return this;
    }

    public PsiFile getContainingFile() {
      return null;
    }

    public Module getModule() {
      return myModule;
    }

    public PsiManager getPsiManager() {
      return PsiManager.getInstance(myModule.getProject());
    }

    private <T> List<T> objects(Class<T> kind) {
      List<T> result = new ArrayList<>();
      for (MappedClass object : myObjects.values()) {
        if (kind.isInstance(object)) result.add(kind.cast(object));
      }
      return result;
    }

    @NotNull
    public List<PersistentEntity> getPersistentEntities() {
      return objects(PersistentEntity.class);
    }

    @NotNull
    public List<PersistentEmbeddable> getPersistentEmbeddables() {
      return objects(PersistentEmbeddable.class);
    }

    @NotNull
    public List<PersistentSuperclass> getPersistentSuperclasses() {
      return objects(PersistentSuperclass.class);
    }

    @NotNull
    public List<PersistenceListener> getPersistentListeners() {
      // In this stub, entity listeners and the named queries below are always empty, even when the
      // classes carry JPA's @EntityListeners, @NamedQuery or @NamedNativeQuery.
      return new ArrayList<>();
    }

    @NotNull
    public List<PersistenceQuery> getNamedQueries() {
      return new ArrayList<>();
    }

    @NotNull
    public List<PersistenceQuery> getNamedNativeQueries() {
      return new ArrayList<>();
    }
  }

  /** A mapped class. */
  public abstract class MappedClass implements PersistentEntityBase, PersistentEntityBaseModelHelper {
    final JavaClassElement myClass;
    final List<Attribute> myAttributes = new ArrayList<>();

    MappedClass(JavaClassElement psiClass) {
      myClass = psiClass;
    }

    abstract String kind();

    @NotNull
    public GenericValue<PsiClass> getClazz() {
      return value(myClass);
    }

    @NotNull
    public PersistentEntityBaseModelHelper getObjectModelHelper() {
      return this;
    }

    public boolean isValid() {
      return myClass.isValid();
    }

    @NotNull
    public List<Attribute> getAttributes() {
      return myAttributes;
    }

    @NotNull
    public List<PersistenceQuery> getNamedQueries() {
      return new ArrayList<>();
    }

    @NotNull
    public List<PersistenceQuery> getNamedNativeQueries() {
      return new ArrayList<>();
    }

    /** The mapped class it extends, if any. */
    @Nullable
    MappedClass getSuperObject() {
      Tree superclass = myClass.getTree() instanceof ClassTree ? ((ClassTree)myClass.getTree()).getExtendsClause() : null;
      return superclass == null ? null : find(superclass.toString());
    }

    String getName() {
      return myClass.getQualifiedName();
    }

    @Override
    public String toString() {
      return getName();
    }
  }

  class Entity extends MappedClass implements PersistentEntity {
    Entity(JavaClassElement psiClass) {
      super(psiClass);
    }

    String kind() {
      return "Entity";
    }
  }

  class Embeddable extends MappedClass implements PersistentEmbeddable {
    Embeddable(JavaClassElement psiClass) {
      super(psiClass);
    }

    String kind() {
      return "Embeddable";
    }
  }

  class Superclass extends MappedClass implements PersistentSuperclass {
    Superclass(JavaClassElement psiClass) {
      super(psiClass);
    }

    String kind() {
      return "Mapped Superclass";
    }
  }

  /** A mapped field: its kind as shown ("Id", "Basic", "One To Many"...) and its type as written. */
  public static class Attribute implements PersistentAttribute {
    final JavaVariableElement myField;
    final String myKind;
    final String myType;

    Attribute(JavaVariableElement field, String kind, String type) {
      myField = field;
      myKind = kind;
      myType = type;
    }

    @NotNull
    public GenericValue<String> getName() {
      return value(myField.getName());
    }

    public PsiMember getPsiMember() {
      return myField;
    }

    PsiType getType() {
      return new JavaPsiType(myType);
    }

    /** The mapped class it refers to (a relation's target, an embedding's embeddable). */
    @Nullable
    MappedClass getTarget() {
      return null;
    }

    @Override
    public String toString() {
      return myField.getName();
    }
  }

  static class Relationship extends Attribute implements PersistentRelationshipAttribute, PersistentRelationshipAttributeModelHelper {
    final MappedClass myTarget;
    final String myMappedBy;

    Relationship(JavaVariableElement field, String annotation, String type, MappedClass target, String mappedBy) {
      super(field, annotation.replaceAll("([a-z])([A-Z])", "$1 $2"), type);
      myTarget = target;
      myMappedBy = mappedBy;
    }

    @Override
    MappedClass getTarget() {
      return myTarget;
    }

    @NotNull
    public PersistentRelationshipAttributeModelHelper getAttributeModelHelper() {
      return this;
    }

    @NotNull
    public GenericValue<PsiClass> getTargetEntityClass() {
      return value(myTarget == null ? null : myTarget.myClass);
    }

    public boolean isInverseSide() {
      return myMappedBy != null;
    }

    public String getMappedByAttributeName() {
      return myMappedBy;
    }
  }

  static class Embedded extends Attribute implements PersistentEmbeddedAttribute {
    final MappedClass myTarget;

    Embedded(JavaVariableElement field, boolean id, String type, MappedClass target) {
      super(field, id ? "Embedded Id" : "Embedded", type);
      myTarget = target;
    }

    @Override
    MappedClass getTarget() {
      return myTarget;
    }

    @NotNull
    public GenericValue<PsiClass> getTargetEmbeddableClass() {
      return value(myTarget == null ? null : myTarget.myClass);
    }
  }

  static class Transient extends Attribute implements PersistentTransientAttribute {
    Transient(JavaVariableElement field, String type) {
      super(field, "Transient", type);
    }
  }
}

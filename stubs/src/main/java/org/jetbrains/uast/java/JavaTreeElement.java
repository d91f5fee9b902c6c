// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ModifiersTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import java.util.Collection;
import java.util.Set;

/** The element of a node made from one of the compiler's trees: it gives the tree, its symbol and its type. */
public class JavaTreeElement extends ASTWrapperPsiElement {
  public JavaTreeElement(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  public Tree getTree() {
    return getNode().getUserData(JavacInfo.TREE);
  }

  @NotNull
  public JavacInfo getInfo() {
    ASTNode root = getNode();
    while (root.getTreeParent() != null) root = root.getTreeParent();
    return root.getUserData(JavacInfo.INFO);
  }

  /** The symbol the tree declares or refers to, if the compiler found one. */
  @Nullable
  public Element getSymbol() {
    return getInfo().getElement(getTree());
  }

  /** The tree's type (an expression's, or a declaration's), if the compiler found one. */
  @Nullable
  public PsiType getPsiType() {
    return toPsiType(getInfo().getType(getTree()));
  }

  @Nullable
  static PsiType toPsiType(@Nullable TypeMirror type) {
    return type == null || type.getKind() == TypeKind.ERROR || type.getKind() == TypeKind.NONE ? null : new JavaPsiType(type);
  }

  @Nullable
  ModifiersTree getModifiersTree() {
    Tree tree = getTree();
    if (tree instanceof VariableTree) return ((VariableTree)tree).getModifiers();
    if (tree instanceof MethodTree) return ((MethodTree)tree).getModifiers();
    if (tree instanceof ClassTree) return ((ClassTree)tree).getModifiers();
    return null;
  }

  public boolean hasModifier(@NotNull Modifier modifier) {
    ModifiersTree modifiers = getModifiersTree();
    Set<Modifier> flags = modifiers == null ? Set.of() : modifiers.getFlags();
    return flags.contains(modifier);
  }

  /**
   * Whether the declaration has one of the annotations, named by their full names: an annotation
   * written with its full name, or with its short name.
   */
  public boolean hasAnnotation(@NotNull Collection<String> qualifiedNames) {
    ModifiersTree modifiers = getModifiersTree();
    if (modifiers == null) return false;
    for (AnnotationTree annotation : modifiers.getAnnotations()) {
      String written = annotation.getAnnotationType().toString();
      for (String name : qualifiedNames) {
        if (name == null) continue;
        if (name.equals(written) || name.endsWith("." + written)) return true;
      }
    }
    return false;
  }

  /** The nearest enclosing element of the class. */
  @Nullable
  <T extends PsiElement> T getParentOfType(@NotNull Class<T> aClass) {
    for (PsiElement e = getParent(); e != null; e = e.getParent()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  @Override
  public String toString() {
    Tree tree = getTree();
    return "Java" + (tree == null ? "?" : tree.getKind()) + ":" + getText();
  }
}

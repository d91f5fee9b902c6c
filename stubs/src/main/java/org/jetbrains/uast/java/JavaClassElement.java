// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.sun.source.tree.ClassTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import java.util.ArrayList;
import java.util.List;

/** A class (interface, enum, record) declared in a Java file. */
public class JavaClassElement extends JavaTreeElement implements PsiClass {
  public JavaClassElement(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public String getName() {
    return ((ClassTree)getTree()).getSimpleName().toString();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // Always throws, unlike IntelliJ's Java PSI, where setName renames the class.
    throw new IncorrectOperationException("Java code is read only in this host");
  }

  @Nullable
  @Override
  public String getQualifiedName() {
    // A local or anonymous class gets javac's empty name here, not the null that IntelliJ's
    // getQualifiedName gives.
    Element symbol = getSymbol();
    return symbol instanceof TypeElement ? ((TypeElement)symbol).getQualifiedName().toString() : null;
  }

  @Nullable
  @Override
  public PsiClass getSuperClass() {
    Element symbol = getSymbol();
    if (!(symbol instanceof TypeElement)) return null;
    TypeMirror superclass = ((TypeElement)symbol).getSuperclass();
    if (!(superclass instanceof DeclaredType)) return null;
    PsiElement psi = getInfo().getPsi(((DeclaredType)superclass).asElement());
    return psi instanceof PsiClass ? (PsiClass)psi : null;
  }

  @Nullable
  @Override
  public PsiClass getContainingClass() {
    return getParentOfType(PsiClass.class);
  }

  /** The methods and constructors declared here. */
  @NotNull
  public List<JavaMethodElement> getMethods() {
    List<JavaMethodElement> result = new ArrayList<>();
    for (PsiElement child : getChildren()) {
      if (child instanceof JavaMethodElement) result.add((JavaMethodElement)child);
    }
    return result;
  }
}

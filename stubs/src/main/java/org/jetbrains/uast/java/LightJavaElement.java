// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.FakePsiElement;
import org.jetbrains.annotations.NotNull;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import java.util.Collection;

/** An element of the class path (a class, method or parameter the Java file uses), made from its symbol. */
public abstract class LightJavaElement extends FakePsiElement {
  final JavacInfo myInfo;
  private final Element mySymbol;

  LightJavaElement(@NotNull JavacInfo info, @NotNull Element symbol) {
    myInfo = info;
    mySymbol = symbol;
  }

  @NotNull
  public Element getSymbol() {
    return mySymbol;
  }

  @Override
  public String getName() {
    return mySymbol.getSimpleName().toString();
  }

  @Override
  public String getText() {
    return getName();
  }

  @NotNull
  @Override
  public Project getProject() {
    return myInfo.getFile().getProject();
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return JavaLanguage.INSTANCE;
  }

  /**
   * The parent is null in this stub for classes and methods, and only a parameter overrides it; in
   * the platform, a compiled method's parent is its class.
   */
  @Override
  public PsiElement getParent() {
    return null;
  }

  /**
   * Null here for methods and parameters (only classes override it), whereas the platform gives
   * each compiled element its class file.
   */
  @Override
  public PsiFile getContainingFile() {
    return null;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isPhysical() {
    return false;
  }

  public boolean hasModifier(@NotNull Modifier modifier) {
    return mySymbol.getModifiers().contains(modifier);
  }

  /** Whether the symbol has one of the annotations, named by their full names. */
  public boolean hasAnnotation(@NotNull Collection<String> qualifiedNames) {
    for (AnnotationMirror annotation : mySymbol.getAnnotationMirrors()) {
      Element type = annotation.getAnnotationType().asElement();
      if (type instanceof TypeElement && qualifiedNames.contains(((TypeElement)type).getQualifiedName().toString())) return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && ((LightJavaElement)o).mySymbol == mySymbol;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(mySymbol);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + mySymbol;
  }
}

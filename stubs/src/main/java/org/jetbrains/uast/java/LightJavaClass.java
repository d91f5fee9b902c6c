// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.PsiClass;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import java.util.ArrayList;
import java.util.List;

/** A class of the class path. */
public class LightJavaClass extends LightJavaElement implements PsiClass {
  private PsiFile myFile;

  LightJavaClass(@NotNull JavacInfo info, @NotNull TypeElement symbol) {
    super(info, symbol);
  }

  @NotNull
  @Override
  public TypeElement getSymbol() {
    return (TypeElement)super.getSymbol();
  }

  @Nullable
  @Override
  public String getQualifiedName() {
    return getSymbol().getQualifiedName().toString();
  }

  @Nullable
  @Override
  public PsiClass getSuperClass() {
    TypeMirror superclass = getSymbol().getSuperclass();
    if (!(superclass instanceof DeclaredType)) return null;
    PsiElement psi = myInfo.getPsi(((DeclaredType)superclass).asElement());
    return psi instanceof PsiClass ? (PsiClass)psi : null;
  }

  @Nullable
  @Override
  public PsiClass getContainingClass() {
    Element enclosing = getSymbol().getEnclosingElement();
    PsiElement psi = enclosing instanceof TypeElement ? myInfo.getPsi(enclosing) : null;
    return psi instanceof PsiClass ? (PsiClass)psi : null;
  }

  /**
   * The class file it is read from: a file of its name without text, since this host reads no class
   * files (the class's own file for a nested class).
   */
  @Override
  public PsiFile getContainingFile() {
    PsiClass outer = getContainingClass();
    if (outer != null) return outer.getContainingFile();
    if (myFile == null) myFile = PsiFileFactory.getInstance(getProject()).createFileFromText(getName() + ".class", PlainTextFileType.INSTANCE, "");
    return myFile;
  }

  /** The methods and constructors the class declares. */
  @NotNull
  public List<PsiMethod> getMethods() {
    List<PsiMethod> result = new ArrayList<>();
    for (Element member : getSymbol().getEnclosedElements()) {
      PsiElement psi = member instanceof ExecutableElement ? myInfo.getPsi(member) : null;
      if (psi instanceof PsiMethod) result.add((PsiMethod)psi);
    }
    return result;
  }
}

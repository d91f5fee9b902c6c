// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.util.IncorrectOperationException;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A method or constructor declared in a Java file. */
public class JavaMethodElement extends JavaTreeElement implements PsiMethod {
  public JavaMethodElement(@NotNull ASTNode node) {
    super(node);
  }

  /** The method's name; a constructor's is its class's. */
  @Override
  public String getName() {
    String name = ((MethodTree)getTree()).getName().toString();
    if (!isConstructor()) return name;
    PsiClass containingClass = getContainingClass();
    return containingClass == null ? name : containingClass.getName();
  }

  public boolean isConstructor() {
    return ((MethodTree)getTree()).getName().contentEquals("<init>");
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // Always throws, unlike IntelliJ's Java PSI, where setName renames the method.
    throw new IncorrectOperationException("Java code is read only in this host");
  }

  @NotNull
  @Override
  public PsiParameter[] getParameters() {
    List<PsiParameter> result = new ArrayList<>();
    for (VariableTree parameter : ((MethodTree)getTree()).getParameters()) {
      PsiElement psi = getInfo().getPsi(parameter);
      if (psi instanceof PsiParameter) result.add((PsiParameter)psi);
    }
    return result.toArray(PsiParameter.EMPTY_ARRAY);
  }

  @Nullable
  public PsiType getReturnType() {
    MethodTree tree = (MethodTree)getTree();
    return tree.getReturnType() == null ? null : toPsiType(getInfo().getType(tree.getReturnType()));
  }

  @Nullable
  @Override
  public PsiClass getContainingClass() {
    return getParentOfType(PsiClass.class);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.IncorrectOperationException;
import com.sun.source.tree.VariableTree;
import org.jetbrains.annotations.NotNull;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;

/** A variable declared in a Java file: a field (a member of its class), a local variable or a parameter. */
public class JavaVariableElement extends JavaTreeElement implements PsiNamedElement, PsiMember {
  public JavaVariableElement(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  public VariableTree getVariableTree() {
    return (VariableTree)getTree();
  }

  @Override
  public String getName() {
    return getVariableTree().getName().toString();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    throw new IncorrectOperationException("Java code is read only in this host");
  }

  /** The class of a field; null for a local variable or a parameter. */
  @Override
  public PsiClass getContainingClass() {
    return isField() ? getParentOfType(PsiClass.class) : null;
  }

  public boolean isField() {
    Element symbol = getSymbol();
    if (symbol != null) return symbol.getKind() == ElementKind.FIELD || symbol.getKind() == ElementKind.ENUM_CONSTANT;
    return getParent() instanceof PsiClass;
  }

  /** The initializer's element, if the variable has one. */
  public PsiElement getInitializer() {
    return getInfo().getPsi(getVariableTree().getInitializer());
  }
}

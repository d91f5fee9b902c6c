// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.Tree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A method call or an object creation in a Java file. */
public class JavaCallElement extends JavaTreeElement {
  public JavaCallElement(@NotNull ASTNode node) {
    super(node);
  }

  public boolean isConstructorCall() {
    return getTree().getKind() == Tree.Kind.NEW_CLASS;
  }

  /** The name of the called method; null for an object creation. */
  @Nullable
  public String getMethodName() {
    if (isConstructorCall()) return null;
    ExpressionTree select = ((MethodInvocationTree)getTree()).getMethodSelect();
    if (select instanceof IdentifierTree) return ((IdentifierTree)select).getName().toString();
    if (select instanceof MemberSelectTree) return ((MemberSelectTree)select).getIdentifier().toString();
    return null;
  }

  @NotNull
  public List<? extends ExpressionTree> getArgumentTrees() {
    return isConstructorCall() ? ((NewClassTree)getTree()).getArguments() : ((MethodInvocationTree)getTree()).getArguments();
  }

  /** The elements of the arguments, in order. */
  @NotNull
  public List<PsiElement> getArguments() {
    List<PsiElement> result = new ArrayList<>();
    for (ExpressionTree argument : getArgumentTrees()) {
      PsiElement psi = getInfo().getPsi(argument);
      if (psi != null) result.add(psi);
    }
    return result;
  }

  /** The expression the method is called on (a.b() gives a); null for a call without one. */
  @Nullable
  public ExpressionTree getQualifierTree() {
    if (isConstructorCall()) return null;
    ExpressionTree select = ((MethodInvocationTree)getTree()).getMethodSelect();
    return select instanceof MemberSelectTree ? ((MemberSelectTree)select).getExpression() : null;
  }

  /** The called method or constructor, as the compiler resolved it. */
  @Nullable
  public PsiMethod resolveMethod() {
    PsiElement psi = getInfo().getPsi(getSymbol());
    return psi instanceof PsiMethod ? (PsiMethod)psi : null;
  }
}

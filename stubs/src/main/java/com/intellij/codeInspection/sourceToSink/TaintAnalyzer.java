// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.sourceToSink;

import com.intellij.psi.PsiElement;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.java.JavaMethodElement;
import org.jetbrains.uast.java.JavaParameterElement;
import org.jetbrains.uast.java.JavaTreeElement;
import org.jetbrains.uast.java.JavaVariableElement;
import org.jetbrains.uast.java.JavacInfo;
import org.jetbrains.uast.java.LightJavaMethod;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows a string expression of Java code back to its sources. Literals, values of safe classes,
 * declarations marked safe and listed safe methods and fields are safe; a concatenation, a
 * conditional or a call of a method of the class path (its qualifier and arguments) is as safe as
 * its parts; a local variable as its initializer and what is assigned and appended to it; a
 * method of the file as what it returns; private or final fields as what is assigned to them. A
 * parameter, a field others can assign, or anything else not known leaves the value UNKNOWN and is
 * remembered as a declaration that could be marked. Analysis deeper or longer than it follows
 * throws {@link DeepTaintAnalyzerException}.
 */
public class TaintAnalyzer {
  private static final int MAX_DEPTH = 10;
  private static final int MAX_STEPS = 1000;

  private final TaintValueFactory myFactory;
  private final List<NonMarkedElement> myNonMarkedElements = new ArrayList<>();
  private final Map<Element, TaintValue> myValues = new IdentityHashMap<>();
  private JavacInfo myInfo;
  private boolean myProcessRecursively;
  private TaintValue myUntil = TaintValue.TAINTED;
  private int mySteps;

  public TaintAnalyzer(@NotNull TaintValueFactory factory) {
    myFactory = factory;
  }

  /**
   * The value of the expression. It stops at the first part as bad as untilTaintValue; with
   * processRecursively, the parameters of private methods are followed to the method's calls in the file.
   */
  @NotNull
  public TaintValue analyzeExpression(@NotNull UExpression expression, boolean processRecursively, @NotNull TaintValue untilTaintValue)
    throws DeepTaintAnalyzerException {
    PsiElement source = expression.getSourcePsi();
    // This stub follows only sources backed by javac trees and gives UNKNOWN for anything else,
    // whereas the platform's analyzer walks the UAST elements themselves rather than javac trees.
    if (!(source instanceof JavaTreeElement)) return TaintValue.UNKNOWN;
    myInfo = ((JavaTreeElement)source).getInfo();
    myProcessRecursively = processRecursively;
    myUntil = untilTaintValue;
    mySteps = 0;
    return analyze(((JavaTreeElement)source).getTree(), 0);
  }

  /** The declarations whose values were not known (null for those of the class path). */
  @NotNull
  public List<NonMarkedElement> getNonMarkedElements() {
    return Collections.unmodifiableList(myNonMarkedElements);
  }

  private TaintValue analyze(@Nullable Tree tree, int depth) {
    if (tree == null) return TaintValue.UNTAINTED;
    if (++mySteps > MAX_STEPS || depth > MAX_DEPTH) throw new DeepTaintAnalyzerException();
    TypeMirror type = myInfo.getType(tree);
    if (type != null && myFactory.isSafeType(type.toString())) return TaintValue.UNTAINTED;
    if (tree instanceof LiteralTree) return TaintValue.UNTAINTED;
    if (tree instanceof BinaryTree) return join(depth, ((BinaryTree)tree).getLeftOperand(), ((BinaryTree)tree).getRightOperand());
    if (tree instanceof CompoundAssignmentTree) {
      return join(depth, ((CompoundAssignmentTree)tree).getVariable(), ((CompoundAssignmentTree)tree).getExpression());
    }
    switch (tree.getKind()) {
      case PARENTHESIZED:
        return analyze(((com.sun.source.tree.ParenthesizedTree)tree).getExpression(), depth);
      case TYPE_CAST:
        return analyze(((com.sun.source.tree.TypeCastTree)tree).getExpression(), depth);
      case CONDITIONAL_EXPRESSION:
        ConditionalExpressionTree conditional = (ConditionalExpressionTree)tree;
        return join(depth, conditional.getTrueExpression(), conditional.getFalseExpression());
      case ASSIGNMENT:
        return analyze(((AssignmentTree)tree).getExpression(), depth);
      case IDENTIFIER:
      case MEMBER_SELECT:
        return analyzeReference(tree, depth);
      case METHOD_INVOCATION:
        return analyzeCall((MethodInvocationTree)tree, depth);
      case NEW_CLASS:
        return joinAll(((NewClassTree)tree).getArguments(), depth);
      case NEW_ARRAY:
        List<? extends ExpressionTree> initializers = ((NewArrayTree)tree).getInitializers();
        return initializers == null ? TaintValue.UNTAINTED : joinAll(initializers, depth);
      case ARRAY_ACCESS:
        return analyze(((com.sun.source.tree.ArrayAccessTree)tree).getExpression(), depth);
      default:
        return TaintValue.UNKNOWN;
    }
  }

  private TaintValue join(int depth, Tree... trees) {
    return joinAll(List.of(trees), depth);
  }

  private TaintValue joinAll(List<? extends Tree> trees, int depth) {
    TaintValue value = TaintValue.UNTAINTED;
    for (Tree tree : trees) {
      value = value.join(analyze(tree, depth));
      if (value.compareTo(myUntil) >= 0) break;
    }
    return value;
  }

  // ---- references

  private TaintValue analyzeReference(Tree reference, int depth) {
    Element symbol = myInfo.getElement(reference);
    if (symbol == null) return TaintValue.UNKNOWN;
    switch (symbol.getKind()) {
      case LOCAL_VARIABLE:
      case RESOURCE_VARIABLE:
      case BINDING_VARIABLE:
        return analyzeLocal((VariableElement)symbol, reference, depth);
      case PARAMETER:
        return analyzeParameter((VariableElement)symbol, reference, depth);
      case FIELD:
      case ENUM_CONSTANT:
        return analyzeField((VariableElement)symbol, reference, depth);
      default:
        return TaintValue.UNKNOWN;
    }
  }

  private TaintValue analyzeLocal(VariableElement symbol, Tree reference, int depth) {
    PsiElement declaration = myInfo.getPsi(symbol);
    TaintValue marked = myFactory.fromAnnotations(declaration);
    if (marked != null) return marked;
    if (!(declaration instanceof JavaVariableElement)) return unknown(null, reference);
    return memoized(symbol, () -> {
      TaintValue value = analyze(((JavaVariableElement)declaration).getVariableTree().getInitializer(), depth + 1);
      Tree scope = scopeOf((JavaTreeElement)declaration);
      return value.join(assignedValues(symbol, scope, depth));
    });
  }

  private TaintValue analyzeParameter(VariableElement symbol, Tree reference, int depth) {
    PsiElement declaration = myInfo.getPsi(symbol);
    TaintValue marked = myFactory.fromAnnotations(declaration);
    if (marked != null) return marked;
    if (!(declaration instanceof JavaParameterElement)) return unknown(null, reference);
    PsiElement scope = ((JavaParameterElement)declaration).getDeclarationScope();
    if (!(scope instanceof JavaMethodElement)) return unknown(declaration, reference);
    JavaMethodElement method = (JavaMethodElement)scope;
    boolean isPrivate = method.hasModifier(Modifier.PRIVATE);
    if (isPrivate && myFactory.getConfiguration().getParameterOfPrivateMethodIsUntainted()) return TaintValue.UNTAINTED;
    if (!isPrivate || !myProcessRecursively) return unknown(declaration, reference);
    int index = ((MethodTree)method.getTree()).getParameters().indexOf(((JavaParameterElement)declaration).getVariableTree());
    Element methodSymbol = method.getSymbol();
    return memoized(symbol, () -> {
      List<Tree> arguments = new ArrayList<>();
      new TreeScanner<Void, Void>() {
        @Override
        public Void visitMethodInvocation(MethodInvocationTree call, Void unused) {
          if (methodSymbol != null && myInfo.getElement(call) == methodSymbol && index < call.getArguments().size()) {
            arguments.add(call.getArguments().get(index));
          }
          return super.visitMethodInvocation(call, unused);
        }
      }.scan(myInfo.getUnit(), null);
      return joinAll(arguments, depth + 1).join(assignedValues(symbol, method.getTree(), depth));
    });
  }

  private TaintValue analyzeField(VariableElement symbol, Tree reference, int depth) {
    Element owner = symbol.getEnclosingElement();
    String className = owner instanceof TypeElement ? ((TypeElement)owner).getQualifiedName().toString() : "";
    if (myFactory.isUntaintedField(className, symbol.getSimpleName().toString())) return TaintValue.UNTAINTED;
    if (symbol.getConstantValue() != null) return TaintValue.UNTAINTED;
    PsiElement declaration = myInfo.getPsi(symbol);
    TaintValue marked = myFactory.fromAnnotations(declaration);
    if (marked != null) return marked;
    boolean privateOrFinal = symbol.getModifiers().contains(Modifier.PRIVATE) || symbol.getModifiers().contains(Modifier.FINAL);
    if (privateOrFinal && myFactory.getConfiguration().getPrivateOrFinalFieldSafe()) return TaintValue.UNTAINTED;
    if (!(declaration instanceof JavaVariableElement) || !privateOrFinal) return unknown(declaration, reference);
    return memoized(symbol, () -> analyze(((JavaVariableElement)declaration).getVariableTree().getInitializer(), depth + 1)
      .join(assignedValues(symbol, myInfo.getUnit(), depth)));
  }

  /** What is assigned to the variable in the scope, and what is passed to methods called on it (such as a builder's append). */
  private TaintValue assignedValues(Element symbol, Tree scope, int depth) {
    List<Tree> sources = new ArrayList<>();
    new TreeScanner<Void, Void>() {
      @Override
      public Void visitAssignment(AssignmentTree assignment, Void unused) {
        if (myInfo.getElement(assignment.getVariable()) == symbol) sources.add(assignment.getExpression());
        return super.visitAssignment(assignment, unused);
      }

      @Override
      public Void visitCompoundAssignment(CompoundAssignmentTree assignment, Void unused) {
        if (myInfo.getElement(assignment.getVariable()) == symbol) sources.add(assignment.getExpression());
        return super.visitCompoundAssignment(assignment, unused);
      }

      @Override
      public Void visitMethodInvocation(MethodInvocationTree call, Void unused) {
        Tree select = call.getMethodSelect();
        if (select instanceof MemberSelectTree && myInfo.getElement(((MemberSelectTree)select).getExpression()) == symbol) {
          sources.addAll(call.getArguments());
        }
        return super.visitMethodInvocation(call, unused);
      }
    }.scan(scope, null);
    return joinAll(sources, depth + 1);
  }

  /** The method (or, outside methods, the class) the declaration is in. */
  private Tree scopeOf(JavaTreeElement declaration) {
    for (PsiElement e = declaration.getParent(); e instanceof JavaTreeElement; e = e.getParent()) {
      Tree tree = ((JavaTreeElement)e).getTree();
      if (tree instanceof MethodTree || tree instanceof ClassTree || tree instanceof LambdaExpressionTree) return tree;
    }
    return myInfo.getUnit();
  }

  // ---- calls

  private TaintValue analyzeCall(MethodInvocationTree call, int depth) {
    Element symbol = myInfo.getElement(call);
    if (!(symbol instanceof ExecutableElement)) return unknown(null, call);
    Element owner = symbol.getEnclosingElement();
    String className = owner instanceof TypeElement ? ((TypeElement)owner).getQualifiedName().toString() : "";
    if (myFactory.isUntaintedMethod(className, symbol.getSimpleName().toString())) return TaintValue.UNTAINTED;
    PsiElement declaration = myInfo.getPsi(symbol);
    TaintValue marked = myFactory.fromAnnotations(declaration);
    if (marked != null) return marked;
    UntaintedConfiguration configuration = myFactory.getConfiguration();
    boolean inner = declaration instanceof JavaMethodElement;
    if (inner && !configuration.getProcessInnerMethodAsQualifierAndArguments()) {
      MethodTree method = (MethodTree)((JavaMethodElement)declaration).getTree();
      if (method.getBody() == null) return unknown(declaration, call);
      return memoized(symbol, () -> {
        List<Tree> returned = new ArrayList<>();
        new TreeScanner<Void, Void>() {
          @Override
          public Void visitReturn(ReturnTree node, Void unused) {
            if (node.getExpression() != null) returned.add(node.getExpression());
            return null;
          }

          @Override
          public Void visitClass(ClassTree node, Void unused) {
            return null;
          }

          @Override
          public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            return null;
          }
        }.scan(method.getBody(), null);
        return joinAll(returned, depth + 1);
      });
    }
    if (inner || configuration.getProcessOuterMethodAsQualifierAndArguments()) {
      List<Tree> parts = new ArrayList<>(call.getArguments());
      Tree select = call.getMethodSelect();
      if (select instanceof MemberSelectTree) {
        ExpressionTree qualifier = ((MemberSelectTree)select).getExpression();
        Element qualifierSymbol = myInfo.getElement(qualifier);
        boolean isValue = qualifierSymbol == null || qualifierSymbol.getKind() != ElementKind.PACKAGE
                                                     && !(qualifierSymbol instanceof TypeElement);
        if (isValue) parts.add(0, qualifier);
      }
      return joinAll(parts, depth + 1);
    }
    return unknown(declaration instanceof LightJavaMethod ? null : declaration, call);
  }

  // ---- helpers

  private TaintValue unknown(@Nullable PsiElement declaration, @NotNull Tree reference) {
    PsiElement nonMarked = declaration instanceof JavaTreeElement ? declaration : null;
    myNonMarkedElements.add(new NonMarkedElement(nonMarked, myInfo.getPsi(reference)));
    return TaintValue.UNKNOWN;
  }

  /** The value of a declaration, computed once; while it is computed (a cycle) it counts as safe. */
  private TaintValue memoized(Element symbol, java.util.function.Supplier<TaintValue> computation) {
    TaintValue known = myValues.get(symbol);
    if (known != null) return known;
    myValues.put(symbol, TaintValue.UNTAINTED);
    TaintValue value = computation.get();
    myValues.put(symbol, value);
    return value;
  }
}

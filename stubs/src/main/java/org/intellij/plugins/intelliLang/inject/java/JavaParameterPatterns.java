// Stands in for the host platform: written from the plug-in's callers, plain.
package org.intellij.plugins.intelliLang.inject.java;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.ObjectPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/** Patterns of Java method parameters, as injection places name them. */
public class JavaParameterPatterns {
  private JavaParameterPatterns() {
  }

  /** The parameter at the index of a method of one of the names, declared in the class (given by its full name). */
  @NotNull
  public static ElementPattern<PsiParameter> parameterOfMethod(int index, @NotNull String className, @NotNull String... methodNames) {
    ElementPattern<PsiMethod> method = new ObjectPattern.Capture<>(PsiMethod.class)
      .with(new PatternCondition<PsiMethod>("withName", (Object[])methodNames) {
        @Override
        public boolean accepts(@NotNull PsiMethod m, ProcessingContext context) {
          return Arrays.asList(methodNames).contains(m.getName());
        }
      })
      .with(new PatternCondition<PsiMethod>("definedInClass", className) {
        @Override
        public boolean accepts(@NotNull PsiMethod m, ProcessingContext context) {
          PsiClass containingClass = m.getContainingClass();
          return containingClass != null && className.equals(containingClass.getQualifiedName());
        }
      });
    return new ObjectPattern.Capture<>(PsiParameter.class)
      .with(new PatternCondition<PsiParameter>("ofMethod", index, method) {
        @Override
        public boolean accepts(@NotNull PsiParameter parameter, ProcessingContext context) {
          PsiElement scope = parameter.getDeclarationScope();
          if (!(scope instanceof PsiMethod)) return false;
          PsiParameter[] parameters = ((PsiMethod)scope).getParameters();
          return index < parameters.length && parameters[index].equals(parameter) && method.accepts(scope, context);
        }
      });
  }
}

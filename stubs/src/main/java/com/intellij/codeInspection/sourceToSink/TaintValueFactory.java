// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.sourceToSink;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.java.JavaTreeElement;
import org.jetbrains.uast.java.LightJavaElement;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Judges declarations by the configuration: their annotations, safe classes, safe methods and fields. */
public class TaintValueFactory {
  private final UntaintedConfiguration myConfiguration;

  public TaintValueFactory(@NotNull UntaintedConfiguration configuration) {
    myConfiguration = configuration;
  }

  @NotNull
  public UntaintedConfiguration getConfiguration() {
    return myConfiguration;
  }

  /** TAINTED or UNTAINTED when the declaration has an unsafe or a safe annotation, else null. */
  @Nullable
  public TaintValue fromAnnotations(@Nullable PsiElement declaration) {
    if (hasAnnotation(declaration, myConfiguration.getTaintedAnnotations())) return TaintValue.TAINTED;
    if (hasAnnotation(declaration, myConfiguration.getUntaintedAnnotations())) return TaintValue.UNTAINTED;
    return null;
  }

  private static boolean hasAnnotation(PsiElement declaration, List<String> annotations) {
    if (annotations.isEmpty()) return false;
    if (declaration instanceof JavaTreeElement) return ((JavaTreeElement)declaration).hasAnnotation(annotations);
    if (declaration instanceof LightJavaElement) return ((LightJavaElement)declaration).hasAnnotation(annotations);
    return false;
  }

  /** Whether values of the type (its full name; type arguments do not count) cannot carry text. */
  public boolean isSafeType(@NotNull String canonicalText) {
    String erased = canonicalText.replaceAll("<.*>", "");
    return myConfiguration.getSkipClasses().contains(erased);
  }

  /** Whether the method of the class (its full name) is listed as returning safe values. */
  public boolean isUntaintedMethod(@NotNull String className, @NotNull String methodName) {
    return matches(myConfiguration.getMethodClass(), myConfiguration.getMethodNames(), className, methodName);
  }

  /** Whether the field of the class (its full name) is listed as holding safe values. */
  public boolean isUntaintedField(@NotNull String className, @NotNull String fieldName) {
    return matches(myConfiguration.getFieldClass(), myConfiguration.getFieldNames(), className, fieldName);
  }

  private static boolean matches(List<String> classes, List<String> names, String className, String name) {
    for (int i = 0; i < classes.size() && i < names.size(); i++) {
      if (!className.equals(classes.get(i)) || names.get(i) == null) continue;
      try {
        if (Pattern.compile(names.get(i)).matcher(name).matches()) return true;
      }
      catch (PatternSyntaxException e) {
        if (names.get(i).equals(name)) return true;
      }
    }
    return false;
  }
}

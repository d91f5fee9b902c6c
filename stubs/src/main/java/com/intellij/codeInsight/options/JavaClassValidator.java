// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.options;

import com.intellij.codeInspection.options.StringValidator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks that a string is a Java class name (this host reads no Java, so the class itself is not
 * looked up); a validator for annotations says so in its messages.
 */
public class JavaClassValidator implements StringValidator {
  private final boolean myAnnotationsOnly;

  public JavaClassValidator() {
    this(false);
  }

  private JavaClassValidator(boolean annotationsOnly) {
    myAnnotationsOnly = annotationsOnly;
  }

  /** The same check, for annotation classes. */
  @NotNull
  public JavaClassValidator annotationsOnly() {
    return new JavaClassValidator(true);
  }

  @NotNull
  @Override
  public String validatorId() {
    return myAnnotationsOnly ? "jvm.annotation" : "jvm.class";
  }

  @Nullable
  @Override
  public String getErrorMessage(@Nullable Project project, @NotNull String string) {
    for (String part : string.split("\\.", -1)) {
      boolean valid = !part.isEmpty() && Character.isJavaIdentifierStart(part.charAt(0));
      for (int i = 1; valid && i < part.length(); i++) valid = Character.isJavaIdentifierPart(part.charAt(i));
      if (!valid) return (myAnnotationsOnly ? "Not an annotation class name: " : "Not a class name: ") + string;
    }
    return null;
  }
}

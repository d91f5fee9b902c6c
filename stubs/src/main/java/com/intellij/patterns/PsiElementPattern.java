// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** Conditions on elements: their name, their file, what they are inside (going up by context). */
public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> extends ObjectPattern<T, Self> {
  protected PsiElementPattern(@NotNull Class<T> aClass) {
    super(aClass);
  }

  /** Inside an element of the class: the element itself or one above it. */
  @NotNull
  public Self inside(@NotNull Class<? extends PsiElement> aClass) {
    return inside(false, PlatformPatterns.psiElement(aClass));
  }

  @NotNull
  public Self inside(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return inside(false, pattern);
  }

  /** Inside an element the pattern accepts; when strict, only the elements above count. */
  @NotNull
  public Self inside(boolean strict, @NotNull ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("inside", strict, pattern) {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        PsiElement element = strict ? t.getContext() : t;
        while (element != null) {
          if (pattern.accepts(element, context)) return true;
          element = element.getContext();
        }
        return false;
      }
    });
  }

  @NotNull
  public Self withParent(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("withParent", pattern) {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return pattern.accepts(t.getContext(), context);
      }
    });
  }

  /** A named element with that name. */
  @NotNull
  public Self withName(@NonNls @NotNull String name) {
    return with(new PatternCondition<T>("withName", name) {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return t instanceof PsiNamedElement && name.equals(((PsiNamedElement)t).getName());
      }
    });
  }

  @NotNull
  public Self inFile(@NotNull ElementPattern<? extends PsiFile> filePattern) {
    return with(new PatternCondition<T>("inFile", filePattern) {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return filePattern.accepts(t.getContainingFile(), context);
      }
    });
  }

  /** A pattern of elements of a class, with the element conditions. */
  public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }
  }
}

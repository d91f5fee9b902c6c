// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.uast;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UCallExpression;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UastFacade;
import org.jetbrains.uast.visitor.UastVisitor;

/** Lets a UAST visitor visit code elements: each element of the language is converted, and visited if its UAST element is of a hinted type. */
public class UastHintedVisitorAdapter {
  private UastHintedVisitorAdapter() {
  }

  @NotNull
  public static PsiElementVisitor create(@NotNull Language language, @NotNull UastVisitor visitor,
                                         @NotNull Class<? extends UElement>[] hints, boolean directOnly) {
    return new PsiElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (!element.getLanguage().isKindOf(language)) return;
        UElement node = UastFacade.convertElement(element);
        if (node == null || directOnly && node.getSourcePsi() != element) return;
        for (Class<? extends UElement> hint : hints) {
          if (!hint.isInstance(node)) continue;
          if (node instanceof UCallExpression) visitor.visitCallExpression((UCallExpression)node);
          else visitor.visitElement(node);
          return;
        }
      }
    };
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds completion items (extension point completion.contributor, per language): by default its
 * providers whose pattern accepts the position do.
 */
public abstract class CompletionContributor {
  private final List<Registration> myRegistrations = new ArrayList<>();

  private static class Registration {
    final CompletionType type;
    final ElementPattern<? extends PsiElement> place;
    final CompletionProvider<CompletionParameters> provider;

    Registration(CompletionType type, ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> provider) {
      this.type = type;
      this.place = place;
      this.provider = provider;
    }
  }

  public final void extend(@NotNull CompletionType type, @NotNull ElementPattern<? extends PsiElement> place,
                           @NotNull CompletionProvider<CompletionParameters> provider) {
    myRegistrations.add(new Registration(type, place, provider));
  }

  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    for (Registration registration : myRegistrations) {
      if (result.isStopped()) return;
      // A null type never matches here, unlike the platform, where extend with a null type serves
      // every completion type.
      if (registration.type != parameters.getCompletionType()) continue;
      ProcessingContext context = new ProcessingContext();
      if (registration.place.accepts(parameters.getPosition(), context)) {
        registration.provider.addCompletionVariants(parameters, context, result);
      }
    }
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.*;
import com.intellij.util.ProcessingContext;
import host.LangExtensions;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The providers that the reference contributors register, asked for the references of an
 * element: each provider whose pattern accepts the element gives its references, higher
 * priority first.
 */
public class ReferenceProvidersRegistry extends PsiReferenceRegistrar {
  private static ReferenceProvidersRegistry ourInstance;
  private static Application ourApplication;

  private final List<Registration> myRegistrations = new ArrayList<>();

  private static class Registration {
    final ElementPattern<? extends PsiElement> pattern;
    final PsiReferenceProvider provider;
    final double priority;

    Registration(ElementPattern<? extends PsiElement> pattern, PsiReferenceProvider provider, double priority) {
      this.pattern = pattern;
      this.provider = provider;
      this.priority = priority;
    }
  }

  /** The registry of the running application; contributors register when it is first asked for. */
  @NotNull
  public static synchronized ReferenceProvidersRegistry getInstance() {
    Application application = ApplicationManager.getApplication();
    if (ourInstance == null || ourApplication != application) {
      ReferenceProvidersRegistry registry = new ReferenceProvidersRegistry();
      // Contributors of every language register into this one registry, and every element is
      // matched against all of them; the platform keeps a registrar per language and asks only
      // those of the element's language and of any language.
      for (PsiReferenceContributor contributor : LangExtensions.all("com.intellij.psi.referenceContributor", PsiReferenceContributor.class)) {
        contributor.registerReferenceProviders(registry);
      }
      registry.myRegistrations.sort(Comparator.comparingDouble((Registration r) -> -r.priority));
      ourInstance = registry;
      ourApplication = application;
    }
    return ourInstance;
  }

  @Override
  public void registerReferenceProvider(@NotNull ElementPattern<? extends PsiElement> pattern, @NotNull PsiReferenceProvider provider,
                                        double priority) {
    myRegistrations.add(new Registration(pattern, provider, priority));
  }

  @NotNull
  public static PsiReference[] getReferencesFromProviders(@NotNull PsiElement context) {
    List<PsiReference> result = new ArrayList<>();
    for (Registration registration : getInstance().myRegistrations) {
      ProcessingContext processingContext = new ProcessingContext();
      if (registration.pattern.accepts(context, processingContext)) {
        for (PsiReference reference : registration.provider.getReferencesByElement(context, processingContext)) {
          if (reference != null) result.add(reference);
        }
      }
    }
    return result.toArray(PsiReference.EMPTY_ARRAY);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.*;
import host.LangExtensions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The injections of the language injectors: for a host, each place becomes a file of the injected
 * language (prefix, the host's text in the range, suffix) that knows its host.
 */
public class InjectedLanguageManager {
  private static final Key<Injection> INJECTION = Key.create("INJECTION");

  private final Project myProject;

  private InjectedLanguageManager(Project project) {
    myProject = project;
  }

  public static InjectedLanguageManager getInstance(Project project) {
    return new InjectedLanguageManager(project);
  }

  /** One injected place: the host, the range in it, the language, and the file made of it. */
  public static class Injection {
    public final PsiLanguageInjectionHost host;
    public final TextRange rangeInsideHost;
    public final Language language;
    public final String prefix;
    public final String suffix;
    public final PsiFile file;

    Injection(PsiLanguageInjectionHost host, TextRange rangeInsideHost, Language language, String prefix, String suffix, PsiFile file) {
      this.host = host;
      this.rangeInsideHost = rangeInsideHost;
      this.language = language;
      this.prefix = prefix;
      this.suffix = suffix;
      this.file = file;
    }

    @Override
    public String toString() {
      return language.getID() + " in " + rangeInsideHost + " of " + host + ": " + file.getText();
    }
  }

  /** What the registered injectors inject into the host. */
  @NotNull
  public List<Injection> getInjections(@NotNull PsiLanguageInjectionHost host) {
    List<Injection> result = new ArrayList<>();
    if (!host.isValidHost()) return result;
    for (LanguageInjector injector : LangExtensions.all("com.intellij.languageInjector", LanguageInjector.class)) {
      injector.getLanguagesToInject(host, (language, range, prefix, suffix) -> {
        String text = (prefix == null ? "" : prefix) + range.substring(host.getText()) + (suffix == null ? "" : suffix);
        PsiFile file = PsiFileFactory.getInstance(myProject).createFileFromText("injected", language, text);
        Injection injection = new Injection(host, range, language, prefix, suffix, file);
        if (file != null) file.putUserData(INJECTION, injection);
        result.add(injection);
      });
    }
    return result;
  }

  /** The injection a file was made for, or null for a file that is no injection. */
  @Nullable
  public static Injection getInjection(@Nullable PsiFile file) {
    return file == null ? null : file.getUserData(INJECTION);
  }

  public boolean isInjectedFragment(@NotNull PsiFile file) {
    return getInjection(file) != null;
  }

  @Nullable
  public PsiLanguageInjectionHost getInjectionHost(@NotNull PsiElement element) {
    Injection injection = getInjection(element.getContainingFile());
    return injection == null ? null : injection.host;
  }

  /** The file of the element, or, for an injected one, the file of its host. */
  @NotNull
  public PsiFile getTopLevelFile(@NotNull PsiElement element) {
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    Injection injection = getInjection(file);
    while (injection != null) {
      file = injection.host.getContainingFile();
      injection = getInjection(file);
    }
    return file;
  }
}

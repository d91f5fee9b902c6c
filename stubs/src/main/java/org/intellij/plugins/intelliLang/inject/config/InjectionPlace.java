// Stands in for the host platform: written from the plug-in's callers, plain.
package org.intellij.plugins.intelliLang.inject.config;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One place of an injection: the elements a pattern accepts (as its text describes them), switched on or off. */
public class InjectionPlace {
  private final String myText;
  private final ElementPattern<? extends PsiElement> myElementPattern;
  private final boolean myEnabled;

  public InjectionPlace(@NotNull String text, @Nullable ElementPattern<? extends PsiElement> elementPattern, boolean enabled) {
    myText = text;
    myElementPattern = elementPattern;
    myEnabled = enabled;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  /** The pattern; null for a place whose pattern text could not be read. */
  public ElementPattern<? extends PsiElement> getElementPattern() {
    return myElementPattern;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  @Override
  public String toString() {
    return myText;
  }
}

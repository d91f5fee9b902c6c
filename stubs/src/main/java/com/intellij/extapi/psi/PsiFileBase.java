// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.extapi.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.source.PsiFileImpl;
import org.jetbrains.annotations.NotNull;

/** The file of a language that has a parser definition; the subclass names its file type. */
public abstract class PsiFileBase extends PsiFileImpl {
  private final Language myLanguage;

  protected PsiFileBase(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    super(viewProvider, definitionOf(language).getFileNodeType());
    myLanguage = language;
  }

  private static ParserDefinition definitionOf(Language language) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
    if (definition == null) throw new IllegalStateException("no parser definition registered for " + language);
    return definition;
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return myLanguage;
  }
}

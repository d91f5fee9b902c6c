// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes builders over a text. */
public class PsiBuilderFactory {
  /**
   * A plain static singleton here, whereas the platform's factory is an application service.
   */
  private static final PsiBuilderFactory ourInstance = new PsiBuilderFactory();

  public static PsiBuilderFactory getInstance() {
    return ourInstance;
  }

  @NotNull
  public PsiBuilder createBuilder(@NotNull ParserDefinition parserDefinition, @NotNull Lexer lexer, @NotNull CharSequence seq) {
    return createBuilder(null, parserDefinition, lexer, seq);
  }

  @NotNull
  public PsiBuilder createBuilder(@Nullable Project project, @NotNull ParserDefinition parserDefinition, @NotNull Lexer lexer,
                                  @NotNull CharSequence seq) {
    return new PsiBuilderImpl(project, parserDefinition, lexer, seq);
  }
}

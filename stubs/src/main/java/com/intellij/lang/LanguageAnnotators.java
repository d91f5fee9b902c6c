// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import com.intellij.lang.annotation.Annotator;

/** The annotators of each language (extension point annotator). */
public class LanguageAnnotators extends LanguageExtension<Annotator> {
  public static final LanguageAnnotators INSTANCE = new LanguageAnnotators();

  private LanguageAnnotators() {
    super("com.intellij.annotator");
  }
}

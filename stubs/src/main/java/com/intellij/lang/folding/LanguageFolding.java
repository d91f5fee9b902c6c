// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.folding;

import com.intellij.lang.LanguageExtension;

/** The folding builders of each language (extension point lang.foldingBuilder). */
public class LanguageFolding extends LanguageExtension<FoldingBuilder> {
  public static final LanguageFolding INSTANCE = new LanguageFolding();

  private LanguageFolding() {
    super("com.intellij.lang.foldingBuilder");
  }
}

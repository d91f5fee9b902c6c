// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

/** The parser definitions, one per language (extension point lang.parserDefinition). */
public class LanguageParserDefinitions extends LanguageExtension<ParserDefinition> {
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();

  private LanguageParserDefinitions() {
    super("com.intellij.lang.parserDefinition");
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.jvm;

import com.intellij.lang.Language;
import com.intellij.lang.MetaLanguage;
import org.jetbrains.annotations.NotNull;

/** The languages of the JVM that the host reads: Java and Kotlin (when registered). */
public class JvmMetaLanguage extends MetaLanguage {
  private JvmMetaLanguage() {
    super("JVM");
  }

  @Override
  public boolean matchesLanguage(@NotNull Language language) {
    return language.isKindOf("JAVA") || language.isKindOf("kotlin");
  }
}

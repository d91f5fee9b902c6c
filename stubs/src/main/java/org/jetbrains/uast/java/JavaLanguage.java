// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

/** The Java language (id "JAVA", the one StdFileTypes.JAVA names); its files are read by the JDK's compiler. */
public class JavaLanguage extends Language {
  public static final JavaLanguage INSTANCE = new JavaLanguage();

  private JavaLanguage() {
    super("JAVA", "text/x-java-source", "text/java");
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Java";
  }
}

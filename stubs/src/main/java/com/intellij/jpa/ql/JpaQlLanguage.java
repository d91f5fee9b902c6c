// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.jpa.ql;

import com.intellij.lang.Language;

/** The query language of JPA (id JPAQL), which the host's JPA support injects into query methods' parameters. */
public class JpaQlLanguage extends Language {
  public static final JpaQlLanguage INSTANCE = new JpaQlLanguage();

  private JpaQlLanguage() {
    super("JPAQL");
  }
}

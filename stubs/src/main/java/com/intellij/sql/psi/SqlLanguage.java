// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.psi;

import com.intellij.lang.Language;
import com.intellij.sql.dialects.SqlLanguageDialect;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The SQL language of the host's SQL support; each database's SQL is a dialect of it.
 */
public class SqlLanguage extends Language {
  public static final SqlLanguage INSTANCE = new SqlLanguage();

  static {
    // the dialects are registered with the language, so they are found by id from the start
    SqlLanguageDialect.getDialects();
  }

  private SqlLanguage() {
    super("SQL", "text/sql");
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "SQL";
  }

  /** The dialects, the generic one first. */
  @NotNull
  public List<SqlLanguageDialect> getDialects() {
    return SqlLanguageDialect.getDialects();
  }
}

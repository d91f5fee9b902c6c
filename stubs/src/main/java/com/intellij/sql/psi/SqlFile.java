// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.psi;

import com.intellij.psi.PsiFile;
import com.intellij.sql.dialects.SqlLanguageDialect;

import org.jetbrains.annotations.NotNull;

/**
 * A file of SQL text; its top-level elements are its statements.
 */
public interface SqlFile extends PsiFile {
  /** The dialect the file is written in: its language, or the generic dialect for plain SQL. */
  @NotNull
  SqlLanguageDialect getSqlLanguage();
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.sql.psi.SqlLanguage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Files of SQL text (.sql).
 */
public class SqlFileType extends LanguageFileType {
  public static final SqlFileType INSTANCE = new SqlFileType();

  private SqlFileType() {
    super(SqlLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "SQL";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "SQL files";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "sql";
  }

  @Override
  public Icon getIcon() {
    return null;
  }
}

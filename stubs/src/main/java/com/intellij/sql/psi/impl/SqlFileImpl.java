// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.sql.SqlFileType;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlFile;
import com.intellij.testFramework.LightVirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * An SQL file. Its dialect is its language when that is a dialect, else the language its (light)
 * virtual file was given, else the generic dialect.
 */
public class SqlFileImpl extends PsiFileBase implements SqlFile {
  public SqlFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, viewProvider.getBaseLanguage());
  }

  @NotNull
  @Override
  public FileType getFileType() {
    return SqlFileType.INSTANCE;
  }

  @NotNull
  @Override
  public SqlLanguageDialect getSqlLanguage() {
    Language language = getLanguage();
    if (language instanceof SqlLanguageDialect) return (SqlLanguageDialect)language;
    VirtualFile file = getViewProvider().getVirtualFile();
    Language fileLanguage = file instanceof LightVirtualFile ? ((LightVirtualFile)file).getLanguage() : null;
    return fileLanguage instanceof SqlLanguageDialect ? (SqlLanguageDialect)fileLanguage : SqlLanguageDialect.GENERIC;
  }

  @Override
  public String toString() {
    return "SqlFile:" + getName();
  }
}

package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.persistence.mongodb.json.MongoDBJsonFileType;
import com.intellij.persistence.mongodb.json.MongoDBJsonLanguage;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

/**
 * A MongoDB JSON file: its top-level values.
 */
public class MongoDBJsonFileImpl extends PsiFileBase {
  public MongoDBJsonFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, MongoDBJsonLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public FileType getFileType() {
    return MongoDBJsonFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "MongoDBJsonFile:" + getName();
  }
}

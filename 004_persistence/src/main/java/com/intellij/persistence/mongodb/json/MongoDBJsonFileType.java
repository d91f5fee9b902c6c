/*
 * The single file type for MongoDB shell JSON, tied to the MongoDB JSON language; the private
 * constructor leaves INSTANCE as its only value. Its default extension is mongojson. The element
 * generator names its scratch files with the default extension of whatever file type it is given.
 */
package com.intellij.persistence.mongodb.json;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The file type of MongoDB shell JSON texts.
 */
public class MongoDBJsonFileType extends LanguageFileType {
  public static final MongoDBJsonFileType INSTANCE = new MongoDBJsonFileType();

  private MongoDBJsonFileType() {
    super(MongoDBJsonLanguage.INSTANCE);
  }

  @NotNull
  public String getName() {
    return "MongoDB JSON";
  }

  @NotNull
  public String getDescription() {
    return "MongoDB shell JSON";
  }

  @NotNull
  public String getDefaultExtension() {
    return "mongojson";
  }

  public Icon getIcon() {
    return AllIcons.Json.Object;
  }
}

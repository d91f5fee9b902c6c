package com.intellij.persistence.mongodb.json;

import com.intellij.lang.Language;

/**
 * MongoDB shell JSON: JSON with unquoted keys, single-quoted strings, \xHH escapes and comments.
 */
public class MongoDBJsonLanguage extends Language {
  public static final MongoDBJsonLanguage INSTANCE = new MongoDBJsonLanguage();

  private MongoDBJsonLanguage() {
    super("MongoDBJSON", "application/json");
  }

  @Override
  public String getDisplayName() {
    return "MongoDB JSON";
  }
}

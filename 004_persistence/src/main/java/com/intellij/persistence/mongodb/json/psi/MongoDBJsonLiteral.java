package com.intellij.persistence.mongodb.json.psi;

/**
 * A string, number, boolean or null.
 */
public interface MongoDBJsonLiteral extends MongoDBJsonValue {
  /**
   * Whether the literal is a string in quotes.
   */
  boolean isQuotedString();
}

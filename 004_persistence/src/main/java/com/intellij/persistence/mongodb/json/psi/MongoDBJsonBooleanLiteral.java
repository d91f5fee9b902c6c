/*
 * A literal node for a true or false token, giving its value as a boolean.
 */
package com.intellij.persistence.mongodb.json.psi;

/**
 * true or false.
 */
public interface MongoDBJsonBooleanLiteral extends MongoDBJsonLiteral {
  boolean getValue();
}

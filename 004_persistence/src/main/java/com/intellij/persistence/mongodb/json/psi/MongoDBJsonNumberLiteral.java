package com.intellij.persistence.mongodb.json.psi;

/**
 * A number.
 */
public interface MongoDBJsonNumberLiteral extends MongoDBJsonLiteral {
  double getValue();
}

package com.intellij.persistence.mongodb.json.psi;

/**
 * An object or an array.
 */
public interface MongoDBJsonContainer extends MongoDBJsonValue {
}

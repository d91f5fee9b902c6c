package com.intellij.persistence.mongodb.json.psi;

/**
 * A value: an object, an array, a literal or a bare word.
 */
public interface MongoDBJsonValue extends MongoDBJsonElement {
}

/*
 * A node type of the MongoDB JSON tree, bound to the MongoDB JSON language and given only a debug
 * name.
 */
package com.intellij.persistence.mongodb.json;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A tree node of MongoDB JSON.
 */
public class MongoDBJsonElementType extends IElementType {
  public MongoDBJsonElementType(@NotNull @NonNls String debugName) {
    super(debugName, MongoDBJsonLanguage.INSTANCE);
  }
}

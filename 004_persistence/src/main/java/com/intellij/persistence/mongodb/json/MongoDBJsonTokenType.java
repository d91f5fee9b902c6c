/*
 * A token type of MongoDB JSON, bound to the language with a debug name that, for punctuation and
 * keywords, is the token's own text.
 */
package com.intellij.persistence.mongodb.json;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A token of MongoDB JSON.
 */
public class MongoDBJsonTokenType extends IElementType {
  public MongoDBJsonTokenType(@NotNull @NonNls String debugName) {
    super(debugName, MongoDBJsonLanguage.INSTANCE);
  }
}

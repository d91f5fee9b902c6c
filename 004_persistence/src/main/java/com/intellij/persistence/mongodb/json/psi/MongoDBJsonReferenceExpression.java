package com.intellij.persistence.mongodb.json.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A bare word: an unquoted key, or a name in a value position.
 */
public interface MongoDBJsonReferenceExpression extends MongoDBJsonValue {
  @NotNull
  PsiElement getIdentifier();
}

package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonElement;

import org.jetbrains.annotations.NotNull;

/**
 * The base of the MongoDB JSON elements.
 */
public class MongoDBJsonElementImpl extends ASTWrapperPsiElement implements MongoDBJsonElement {
  public MongoDBJsonElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public String toString() {
    final String className = getClass().getSimpleName();
    return "MongoDBJson:" + (className.endsWith("Impl") ? className.substring(0, className.length() - 4) : className);
  }
}

package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonContainer;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class MongoDBJsonContainerImpl extends MongoDBJsonValueImpl implements MongoDBJsonContainer {
  public MongoDBJsonContainerImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitContainer(this);
    else super.accept(visitor);
  }
}

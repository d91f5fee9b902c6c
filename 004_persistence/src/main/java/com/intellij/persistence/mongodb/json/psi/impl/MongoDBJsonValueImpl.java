package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonValue;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class MongoDBJsonValueImpl extends MongoDBJsonElementImpl implements MongoDBJsonValue {
  public MongoDBJsonValueImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitValue(this);
    else super.accept(visitor);
  }
}

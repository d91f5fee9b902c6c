package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonBooleanLiteral;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class MongoDBJsonBooleanLiteralImpl extends MongoDBJsonLiteralImpl implements MongoDBJsonBooleanLiteral {
  public MongoDBJsonBooleanLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitBooleanLiteral(this);
    else super.accept(visitor);
  }

  public boolean getValue() {
    return MongoDBJsonPsiImplUtils.getValue(this);
  }
}

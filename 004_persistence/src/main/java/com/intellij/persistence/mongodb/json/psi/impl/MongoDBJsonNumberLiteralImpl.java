package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonNumberLiteral;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class MongoDBJsonNumberLiteralImpl extends MongoDBJsonLiteralImpl implements MongoDBJsonNumberLiteral {
  public MongoDBJsonNumberLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitNumberLiteral(this);
    else super.accept(visitor);
  }

  public double getValue() {
    return MongoDBJsonPsiImplUtils.getValue(this);
  }
}

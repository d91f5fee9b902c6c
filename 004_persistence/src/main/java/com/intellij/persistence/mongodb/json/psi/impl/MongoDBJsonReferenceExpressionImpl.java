package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.persistence.mongodb.json.MongoDBJsonElementTypes;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonReferenceExpression;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class MongoDBJsonReferenceExpressionImpl extends MongoDBJsonReferenceLiteralMixin implements MongoDBJsonReferenceExpression {
  public MongoDBJsonReferenceExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitReferenceExpression(this);
    else super.accept(visitor);
  }

  @NotNull
  public PsiElement getIdentifier() {
    final ASTNode identifier = getNode().findChildByType(MongoDBJsonElementTypes.IDENTIFIER);
    assert identifier != null : this;
    return identifier.getPsi();
  }
}

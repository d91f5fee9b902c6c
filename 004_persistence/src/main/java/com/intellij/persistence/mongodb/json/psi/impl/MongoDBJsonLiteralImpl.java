package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * A literal; null as such, the other kinds through their subclasses.
 */
public class MongoDBJsonLiteralImpl extends MongoDBJsonLiteralMixin {
  public MongoDBJsonLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitLiteral(this);
    else super.accept(visitor);
  }

  public boolean isQuotedString() {
    return MongoDBJsonPsiImplUtils.isQuotedString(this);
  }
}

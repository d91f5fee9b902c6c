package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonStringLiteral;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MongoDBJsonStringLiteralImpl extends MongoDBJsonLiteralImpl implements MongoDBJsonStringLiteral {
  public MongoDBJsonStringLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitStringLiteral(this);
    else super.accept(visitor);
  }

  @NotNull
  public List<Pair<TextRange, String>> getTextFragments() {
    return MongoDBJsonPsiImplUtils.getTextFragments(this);
  }

  @NotNull
  public String getValue() {
    return MongoDBJsonPsiImplUtils.getValue(this);
  }

  public boolean isPropertyName() {
    return MongoDBJsonPsiImplUtils.isPropertyName(this);
  }
}

package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonValue;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MongoDBJsonPropertyImpl extends MongoDBJsonPropertyMixin {
  public MongoDBJsonPropertyImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitProperty(this);
    else super.accept(visitor);
  }

  @Override
  public String getName() {
    return MongoDBJsonPsiImplUtils.getName(this);
  }

  @NotNull
  public MongoDBJsonValue getNameElement() {
    return MongoDBJsonPsiImplUtils.getNameElement(this);
  }

  @Nullable
  public MongoDBJsonValue getValue() {
    return MongoDBJsonPsiImplUtils.getValue(this);
  }

  @Nullable
  @Override
  public ItemPresentation getPresentation() {
    return MongoDBJsonPsiImplUtils.getPresentation(this);
  }

  /**
   * Removes the property with the comma that separates it from its neighbour.
   */
  @Override
  public void delete() throws IncorrectOperationException {
    MongoDBJsonPsiImplUtils.delete(this);
  }
}

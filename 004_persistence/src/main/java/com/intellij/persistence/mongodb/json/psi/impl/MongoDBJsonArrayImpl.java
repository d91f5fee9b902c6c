package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonArray;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonValue;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MongoDBJsonArrayImpl extends MongoDBJsonContainerImpl implements MongoDBJsonArray {
  public MongoDBJsonArrayImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitArray(this);
    else super.accept(visitor);
  }

  @NotNull
  public List<MongoDBJsonValue> getValueList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, MongoDBJsonValue.class);
  }

  @Nullable
  @Override
  public ItemPresentation getPresentation() {
    return MongoDBJsonPsiImplUtils.getPresentation(this);
  }
}

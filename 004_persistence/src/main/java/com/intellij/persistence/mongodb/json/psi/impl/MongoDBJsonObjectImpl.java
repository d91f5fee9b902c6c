package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonElementGenerator;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonProperty;
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.TokenType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MongoDBJsonObjectImpl extends MongoDBJsonObjectMixin {
  public MongoDBJsonObjectImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof MongoDBJsonVisitor) ((MongoDBJsonVisitor)visitor).visitObject(this);
    else super.accept(visitor);
  }

  @NotNull
  public List<MongoDBJsonProperty> getPropertyList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, MongoDBJsonProperty.class);
  }

  @Nullable
  @Override
  public ItemPresentation getPresentation() {
    return MongoDBJsonPsiImplUtils.getPresentation(this);
  }

  /**
   * A property added before another one is followed by a comma, so the properties stay a
   * comma-separated list.
   */
  @Override
  public PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    final PsiElement added = super.addBefore(element, anchor);
    if (added instanceof MongoDBJsonProperty && anchor instanceof MongoDBJsonProperty) {
      final ASTNode comma = new MongoDBJsonElementGenerator(getProject(), getContainingFile().getFileType()).createComma().getNode();
      final ASTNode space = comma.getTreeNext();
      getNode().addChild(comma.copyElement(), anchor.getNode());
      if (space != null && space.getElementType() == TokenType.WHITE_SPACE) {
        getNode().addChild(space.copyElement(), anchor.getNode());
      }
    }
    return added;
  }
}

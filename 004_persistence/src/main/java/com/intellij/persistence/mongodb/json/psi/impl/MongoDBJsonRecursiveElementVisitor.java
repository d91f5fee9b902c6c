package com.intellij.persistence.mongodb.json.psi.impl;

import com.intellij.persistence.mongodb.json.psi.MongoDBJsonVisitor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Visits an element and, through visitElement, every element below it.
 */
public class MongoDBJsonRecursiveElementVisitor extends MongoDBJsonVisitor {
  @Override
  public void visitElement(@NotNull PsiElement element) {
    element.acceptChildren(this);
  }
}

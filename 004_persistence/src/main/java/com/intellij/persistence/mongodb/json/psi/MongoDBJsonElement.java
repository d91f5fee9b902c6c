package com.intellij.persistence.mongodb.json.psi;

import com.intellij.psi.PsiElement;

/**
 * An element of a MongoDB JSON tree.
 */
public interface MongoDBJsonElement extends PsiElement {
}

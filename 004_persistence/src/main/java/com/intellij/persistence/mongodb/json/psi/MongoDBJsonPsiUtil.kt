package com.intellij.persistence.mongodb.json.psi

import com.intellij.psi.PsiElement

/**
 * Whether the element is the key of the property holding it.
 */
fun PsiElement.isPropertyKey(): Boolean {
  val parent = parent
  return parent is MongoDBJsonProperty && parent.nameElement == this
}

/*
 * Literal elements get their references only from the providers registered in
 * ReferenceProvidersRegistry for them, so what a literal points to depends on which providers are
 * registered.
 */
package com.intellij.persistence.mongodb.json.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonLiteral
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry

abstract class MongoDBJsonLiteralMixin(astNode: ASTNode) : MongoDBJsonElementImpl(astNode), MongoDBJsonLiteral {
  override fun getReferences(): Array<PsiReference> {
    return ReferenceProvidersRegistry.getReferencesFromProviders(this as PsiElement)
  }
}

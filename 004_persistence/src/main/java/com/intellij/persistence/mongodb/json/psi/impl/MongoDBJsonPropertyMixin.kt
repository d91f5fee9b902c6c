/*
 * Implements renaming and reference lookup for a property. Renaming replaces the name element with
 * a string literal made by a generator for the containing file's type, then returns the same
 * property rather than a new element. The property-name reference always comes first in the array,
 * ahead of any references contributed by registered providers.
 */
package com.intellij.persistence.mongodb.json.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.text.StringUtil
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonElementGenerator
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonProperty
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import com.intellij.util.ArrayUtil
import com.intellij.util.IncorrectOperationException

abstract class MongoDBJsonPropertyMixin(node: ASTNode) : MongoDBJsonElementImpl(node), MongoDBJsonProperty {
  @Throws(IncorrectOperationException::class)
  override fun setName(name: String): PsiElement {
    val generator = MongoDBJsonElementGenerator(project, containingFile.fileType)
    // Surrounding quotes in the requested name are stripped before it is passed to
    // createStringLiteral.
    nameElement.replace(generator.createStringLiteral(StringUtil.unquoteString(name)))
    return this
  }

  override fun getReference(): PsiReference? {
    return MongoDBJsonPropertyNameReference(this)
  }

  override fun getReferences(): Array<PsiReference> {
    val fromProviders = ReferenceProvidersRegistry.getReferencesFromProviders(this)
    return ArrayUtil.prepend(MongoDBJsonPropertyNameReference(this), fromProviders)
  }
}

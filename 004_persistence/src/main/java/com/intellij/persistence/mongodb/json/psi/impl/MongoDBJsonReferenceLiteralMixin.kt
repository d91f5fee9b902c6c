/*
 * Lets a value element act as a contributed reference host, where every reference it reports comes
 * from the providers registered for it in ReferenceProvidersRegistry.
 */
package com.intellij.persistence.mongodb.json.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.psi.ContributedReferenceHost
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry

open class MongoDBJsonReferenceLiteralMixin(node: ASTNode) : MongoDBJsonValueImpl(node), ContributedReferenceHost {
  override fun getReferences(): Array<PsiReference> {
    return ReferenceProvidersRegistry.getReferencesFromProviders(this)
  }
}

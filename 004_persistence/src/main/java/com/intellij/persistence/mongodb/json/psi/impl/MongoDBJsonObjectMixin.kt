/*
 * Looks up an object's properties by name through a name-to-property map. The map is built lazily
 * from propertyList and cached on the element through CachedValuesManager, with the element as its
 * single dependency, so repeated findProperty calls do not rescan the properties.
 */
package com.intellij.persistence.mongodb.json.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonObject
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonProperty
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

abstract class MongoDBJsonObjectMixin (astNode: ASTNode) : MongoDBJsonContainerImpl(astNode), MongoDBJsonObject {
  // first property wins when a name occurs more than once
  private val myPropertyCache = CachedValueProvider<Map<String, MongoDBJsonProperty>> {
    val cache = mutableMapOf<String, MongoDBJsonProperty>()
    for (property in propertyList) {
      // Properties whose name is null are skipped, so findProperty never returns them.
      cache.putIfAbsent(property.name ?: continue, property)
    }
    CachedValueProvider.Result.createSingleDependency(cache, this)
  }

  override fun findProperty(name: String): MongoDBJsonProperty? {
    return CachedValuesManager.getCachedValue(this, myPropertyCache)[name]
  }
}

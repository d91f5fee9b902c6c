/*
 * Picks the MongoDB JSON language for a PSI element: the containing file's language if it is one,
 * else the element's own language if it is one, else the shared default instance.
 */
package com.intellij.persistence.mongodb.json

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.util.ObjectUtils

fun isMongoDBJson(element: PsiElement): Boolean = getLanguageOrDefaultJson(element) is MongoDBJsonLanguage

fun getLanguageOrDefaultJson(element: PsiElement): Language {
  val language = element.containingFile.language.takeIf { it is MongoDBJsonLanguage }
                 ?: ObjectUtils.coalesce(
                   ObjectUtils.tryCast(element.language, MongoDBJsonLanguage::class.java),
                   MongoDBJsonLanguage.INSTANCE)
  return language
}

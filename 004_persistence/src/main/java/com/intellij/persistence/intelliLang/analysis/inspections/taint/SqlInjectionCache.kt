/*
 * Collects the SQL and JPAQL injection places set up for JVM languages and indexes their element
 * patterns by string keys, cached per project. Injections are filtered, expanded into enabled
 * places, and each language–pattern pair is filed under every key the index builder extracts.
 */
package com.intellij.persistence.intelliLang.analysis.inspections.taint

import com.intellij.lang.Language
import com.intellij.lang.jvm.JvmMetaLanguage
import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.PatternValuesIndex
import com.intellij.util.containers.MultiMap
import org.intellij.plugins.intelliLang.Configuration

private val SQL_LANGUAGE_ID = "SQL"
private val JPAQL_LANGUAGE_ID = "JPAQL"

fun xmlIndex(project: Project): MultiMap<String, Pair<Language, ElementPattern<out PsiElement>>> =
        CachedValuesManager.getManager(project).getCachedValue(project, {
            val configuration = Configuration.getProjectInstance(project)
            // Keys are lowercased so an injection's support id matches a JVM language id
            // regardless of case.
            val jvmLanguages = Language.findInstance(JvmMetaLanguage::class.java).matchingLanguages.associateBy { it.id.lowercase() }
            val patterns = configuration.defaultInjections.asSequence()
                    .filterNotNull()
                    .mapNotNull { injection -> jvmLanguages[injection.supportId.lowercase()]?.let { it to injection } }  // Java, Kotlin?
                    .filter { (_, injection) -> Language.findLanguageByID(injection.injectedLanguageId)?.let { it.isKindOf(SQL_LANGUAGE_ID) || it.isKindOf(JPAQL_LANGUAGE_ID)} == true }
                    .flatMap { (language, injection) -> injection.injectionPlaces.filterNotNull().map { language to it } }
                    .filter { (_, place) -> place.isEnabled }
                    .map { (language, place) -> language to place.elementPattern }
                    .filter { (_, pattern) -> pattern != null }
                    .toSet()

            val map = MultiMap<String, Pair<Language, ElementPattern<out PsiElement>>>()
            for (pattern in patterns) {
                // A pattern yielding no strings never enters the map, so no lookup can reach it.
                for (idx in PatternValuesIndex.buildStringIndex(setOf(pattern.second))) {
                    map.putValue(idx, pattern)
                }
            }
            // The configuration is the dependency, so the map is rebuilt after it changes.
            CachedValueProvider.Result(map, configuration)
        })

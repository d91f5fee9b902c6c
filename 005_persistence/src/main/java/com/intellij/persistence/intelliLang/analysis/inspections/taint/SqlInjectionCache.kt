/*
 * Builds a per-project cached lookup of where SQL or JPAQL may be injected into JVM-language code,
 * keyed by the strings that PatternValuesIndex extracts from each element pattern. It starts from
 * the default injections, keeps those whose support id names a JVM language and whose injected
 * language is SQL or JPAQL, then keeps enabled places with a pattern. The cache is recomputed
 * whenever the injection configuration changes.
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
import org.intellij.plugins.intelliLang.inject.config.BaseInjection
import org.intellij.plugins.intelliLang.inject.config.InjectionPlace
import java.util.Locale

private const val SQL_LANGUAGE_ID = "SQL"
private const val JPAQL_LANGUAGE_ID = "JPAQL"

fun xmlIndex(project: Project): MultiMap<String, Pair<Language, ElementPattern<out PsiElement>>> = CachedValuesManager.getManager(project).getCachedValue(project) {
    val configuration = Configuration.getProjectInstance(project)
    val metaLanguage = Language.findInstance(JvmMetaLanguage::class.java)
    // Ids are lowercased with Locale.ROOT so that matching against supportId ignores case and does
    // not depend on the default locale.
    val jvmLanguages = metaLanguage.matchingLanguages.associateBy { it.id.lowercase(Locale.ROOT) }
    val patterns = configuration.defaultInjections
        .asSequence()
        .filterNotNull()
        .mapNotNull {
            val language = jvmLanguages[it.supportId.lowercase(Locale.ROOT)]
            // An injection whose support id names no JVM language is dropped here.
            if (language == null) return@mapNotNull null
            language to it
        }
        .filter {
            val injectedLanguage = Language.findLanguageByID(it.second.injectedLanguageId)
            // isKindOf also accepts languages derived from SQL or JPAQL, and an unknown injected
            // id is skipped.
            injectedLanguage != null && (injectedLanguage.isKindOf(SQL_LANGUAGE_ID) || injectedLanguage.isKindOf(JPAQL_LANGUAGE_ID))
        }
        .flatMapIterable { langAndInjection ->
            langAndInjection.second.injectionPlaces
                .filterNotNull()
                .map { place -> langAndInjection.first to place }
        }
        .filter { it.second.isEnabled }
        .map { it.first to it.second.elementPattern }
        .filter { it.second != null }
        .toSet()
    // A pattern that yields several index strings is stored under each of them, so a lookup by any
    // one of those strings finds it.
    val indexedPatterns = MultiMap<String, Pair<Language, ElementPattern<out PsiElement>>>().apply {
        patterns.forEach { pattern ->
            val indexes = PatternValuesIndex.buildStringIndex(setOf(pattern.second))
            indexes.forEach {
                putValue(it, pattern)
            }
        }
    }
    // Invalidated whenever the injection configuration changes
    CachedValueProvider.Result(indexedPatterns, configuration)
}

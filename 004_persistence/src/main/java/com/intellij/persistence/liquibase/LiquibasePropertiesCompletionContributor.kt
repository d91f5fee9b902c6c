/*
 * Offers basic completion for property keys in files named `liquibase.properties`, with one item
 * per entry of `LiquibasePropertiesService`. Each item carries its `LiquibaseProperty` as user
 * data so that `LiquibasePropertyRenderer` can draw it. Accepting an item appends the project's
 * key/value delimiter.
 */
package com.intellij.persistence.liquibase

import com.intellij.codeInsight.CharTailType
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.TailTypeDecorator
import com.intellij.lang.properties.psi.codeStyle.PropertiesCodeStyleSettings
import com.intellij.lang.properties.psi.impl.PropertyKeyImpl
import com.intellij.openapi.components.service
import com.intellij.patterns.PlatformPatterns
import com.intellij.util.ProcessingContext

/**
 * Contributes liquibase properties for `liquibase.properties` file.
 */
class LiquibasePropertiesCompletionContributor : CompletionContributor() {

  init {
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement(PropertyKeyImpl::class.java)
             .inFile(PlatformPatterns.psiFile().withName("liquibase.properties")),
           object : CompletionProvider<CompletionParameters>() {
             override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
               val variants = service<LiquibasePropertiesService>().properties
               // The delimiter comes from the Properties code style of the editor's project, so
               // accepting a key inserts, for example, `=` or `:` after it.
               val delimiterChar = PropertiesCodeStyleSettings.getInstance(parameters.editor.project).getDelimiter()
               val defaultDelimiterType = CharTailType(delimiterChar)
               result.addAllElements(variants.map {
                 val builder = LookupElementBuilder.create(it.key)
                   .withRenderer(LiquibasePropertyRenderer)
                 // The renderer reads this key with `!!`, so it must be set on every item this
                 // provider creates.
                 builder.putUserData(LiquibasePropertyRenderer.LIQUIBASE_CONFIG_KEY, it);
                 // The tail decorator wraps the builder, and the renderer still sees the builder's
                 // user data.
                 TailTypeDecorator.withTail(builder, defaultDelimiterType)
               })
             }
           })
  }
}

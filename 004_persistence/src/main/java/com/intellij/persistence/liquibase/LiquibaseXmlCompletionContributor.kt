/*
 * Completes attribute values in XML documents whose root tag is `databaseChangeLog`. When the
 * attribute value carries a LiquibasePlaceholderReference, that reference's variants are offered.
 * Otherwise "true" and "false" are offered, but only if the attribute's schema declaration has
 * type `booleanExp`.
 */
package com.intellij.persistence.liquibase

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlDocument
import com.intellij.psi.xml.XmlTag

/**
 * Completion contributor for liquibase xml files.
 *
 *
 * It completes placeholder references and boolean values inside attribute values
 * of a 'databaseChangeLog' document.
 */
class LiquibaseXmlCompletionContributor : CompletionContributor() {
  /**
   * This matches any element nested in an attribute value, such as the value token where the caret
   * is.
   */
  private val attributeValuePattern: PsiElementPattern.Capture<PsiElement> =
    PlatformPatterns.psiElement().inside(XmlAttributeValue::class.java)

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val position = parameters.position
    val xmlDocument = PsiTreeUtil.getParentOfType(position, XmlDocument::class.java)
    // name includes any namespace prefix, so a prefixed root tag does not pass the check below.
    val rootTagName = xmlDocument ?.rootTag?.name
    if (rootTagName != "databaseChangeLog") return
    if (attributeValuePattern.accepts(position)) {
      val attribute = PsiTreeUtil.getParentOfType(position, XmlAttribute::class.java) ?: return
      // Only the first placeholder reference is used, even when the value contains several ${...}
      // spans.
      val propertyReference = attribute.valueElement
                                  ?.references
                                  ?.filterIsInstance(LiquibasePlaceholderReference::class.java)
                              ?.firstOrNull()
      if (propertyReference != null) {
        // The variants are computed against the original file, because the completion position
        // lives in a copy of the file that holds the inserted dummy identifier.
        val variants = propertyReference.getVariantsIterator(parameters.originalFile)
        for (variant in variants) {
          result.consume(variant)
        }
      } else {
        // check for attribute with boolean type
        val descriptor = attribute.descriptor ?: return
        // The declaration is the schema element behind the attribute; anything that is not an
        // XmlTag ends completion silently.
        val declaration = descriptor.declaration as? XmlTag ?: return
        if (declaration.getAttributeValue("type") != "booleanExp") return

        // and complete booleans
        val booleans = listOf(LookupElementBuilder.create("true"),
                              LookupElementBuilder.create("false"))
        result.addAllElements(booleans)
      }
    }
  }
}

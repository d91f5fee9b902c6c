/*
 * Annotates MongoDB JSON literals for the editor. Property keys, whether reference expressions or
 * string literals, get the property-key text attributes. String literals are checked for a
 * matching closing quote, and their text fragments are checked with the string error helper.
 * Number literals are checked with the numeric error helper. Both helpers are inherited from the
 * JSON annotator, and every problem is reported as an error annotation.
 */
package com.intellij.persistence.mongodb.json.codeinsight

import com.intellij.json.JsonBundle
import com.intellij.json.codeinsight.JsonLiteralAnnotator
import com.intellij.json.psi.JsonPsiUtil
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.persistence.mongodb.json.highlighting.MONGODB_JSON_PROPERTY_KEY
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonNumberLiteral
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonReferenceExpression
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonStringLiteral
import com.intellij.persistence.mongodb.json.psi.isPropertyKey
import com.intellij.psi.PsiElement

class MongoDBJsonLiteralAnnotator : JsonLiteralAnnotator() {

  /**
   * Read once per annotator instance; in unit test mode key highlighting becomes a visible
   * annotation with a message that tests can match.
   */
  private val DEBUG = ApplicationManager.getApplication().isUnitTestMode

  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    if (element is MongoDBJsonReferenceExpression) {
      highlightPropertyKey(element, holder)
    }
    else if (element is MongoDBJsonStringLiteral) {
      // Fragment ranges are relative to the literal, so this document offset is needed to place
      // them.
      val elementOffset = element.textOffset

      highlightPropertyKey(element, holder)

      val text = JsonPsiUtil.getElementTextWithoutHostEscaping(element)
      val length = text.length
      // Flags a lone quote (length 1), mismatched ends such as 'abc", and an escaped final quote
      // such as "abc\".
      if (length <= 1 || text[0] != text[length - 1] || JsonPsiUtil.isEscapedChar(text, length - 1)) {
        holder.newAnnotation(HighlightSeverity.ERROR, JsonBundle.message("syntax.error.missing.closing.quote"))
          .create()
      }

      // Each fragment's range is shifted by the literal's offset, so a fragment at 2..4 in a
      // literal starting at 100 is reported at 102..104.
      element.textFragments?.forEach { fragment ->
        getErrorForStringFragment(fragment, element)?.let {
          holder.newAnnotation(HighlightSeverity.ERROR, it.second)
            .range(it.first.shiftRight(elementOffset))
            .create()
        }
      }
    }
    else if (element is MongoDBJsonNumberLiteral) {
      val text = JsonPsiUtil.getElementTextWithoutHostEscaping(element)
      getErrorForNumericLiteral(text)?.let {
        holder.newAnnotation(HighlightSeverity.ERROR, it)
          .create()
      }
    }
  }

  private fun highlightPropertyKey(element: PsiElement, holder: AnnotationHolder) {
    if (element.isPropertyKey()) {
      if (DEBUG) {
        // Although this doesn't make much sense in practice this allows checking highlighting in tests
        holder.newAnnotation(HighlightSeverity.INFORMATION, JsonBundle.message("annotation.property.key"))
          .textAttributes(MONGODB_JSON_PROPERTY_KEY)
          .create()
      }
      else {
        // Outside tests the key colour is applied without any message or tooltip.
        holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
          .textAttributes(MONGODB_JSON_PROPERTY_KEY)
          .create()
      }
    }
  }
}

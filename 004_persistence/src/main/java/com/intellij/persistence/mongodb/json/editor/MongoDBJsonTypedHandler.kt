/*
 * Holds editor helpers for typing in MongoDB JSON. After an opening bracket, brace or quote is
 * typed and pair insertion is enabled, processMongoPairedBracesComma can append a comma after the
 * new value. It does this only when the next non-whitespace element is a parse error followed by
 * another property or value. The document is committed first so the PSI includes the just-typed
 * character. The quote-skipping helpers decide whether a typed character may move the caret past a
 * closing quote or bracket.
 */
package com.intellij.persistence.mongodb.json.editor

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.editorActions.smartEnter.SmartEnterProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.persistence.mongodb.json.MongoDBJsonElementTypes
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonArray
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonObject
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonProperty
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonStringLiteral
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonValue
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtilCore

fun handleMoveOutsideQuotes(c: Char, editor: Editor, file: PsiFile) {
  //todo: reimplement
}

/**
 * Returns true only when c may skip ahead at element. At a closing brace or bracket that means ','
 * right after a property or string. In whitespace it means ',' after either. Inside a property's
 * string, ':' must be in the key and ',' in the value, and any other character passes.
 */
private fun validatePositionToMoveOutOfQuotes(c: Char, element: PsiElement): Boolean {
  when {
    PsiUtilCore.getElementType(element) == MongoDBJsonElementTypes.R_CURLY -> {
      return c == ',' && element.prevSibling is MongoDBJsonProperty
    }
    PsiUtilCore.getElementType(element) == MongoDBJsonElementTypes.R_BRACKET -> {
      return c == ',' && element.prevSibling is MongoDBJsonStringLiteral
    }
    else -> {
      val parent = element.parent
      when {
        element is PsiWhiteSpace && c == ',' -> {
          return element.prevSibling is MongoDBJsonProperty || element.prevSibling is MongoDBJsonStringLiteral
        }
        parent is MongoDBJsonStringLiteral -> {
          val grandParent = parent.parent
          return grandParent is MongoDBJsonProperty &&
                 (c != ':' || grandParent.nameElement == parent) &&
                 (c != ',' || grandParent.value == parent)
        }
        else -> return false
      }
    }
  }
}

fun processMongoPairedBracesComma(c: Char, editor: Editor, file: PsiFile) {
  if (c != '[' && c != '{' && c != '"' && c != '\'') return

  // Without the commit, findElementAt would see the PSI from before the typed character.
  SmartEnterProcessor.commitDocument(editor)

  val offset = editor.caretModel.offset
  val element = file.findElementAt(offset) ?: return
  val parent = element.parent
  val codeInsightSettings = CodeInsightSettings.getInstance()
  // The character must match its container (array for '[', object for '{', string literal for
  // either quote), and the matching auto-insert setting must be on.
  if ((c == '[' && parent is MongoDBJsonArray || c == '{' && parent is MongoDBJsonObject) &&
      codeInsightSettings.AUTOINSERT_PAIR_BRACKET ||
      (c == '"' || c == '\'') && parent is MongoDBJsonStringLiteral && codeInsightSettings.AUTOINSERT_PAIR_QUOTE) {
    if (shouldAddCommaInParentContainer(parent as MongoDBJsonValue)) {
      // Inserted at the end of the whole value, so after "[]" typed before another element the
      // text becomes "[],".
      editor.document.insertString(parent.textRange.endOffset, ",")
    }
  }
}

/**
 * Walks past whitespace after the value, or after its whole property when it is a property value.
 * It answers true only if that lands on a parse error whose next element is another property (for
 * property values) or another value (for array items).
 */
private fun shouldAddCommaInParentContainer(item: MongoDBJsonValue): Boolean {
  val parent = item.parent
  if (parent is MongoDBJsonArray || parent is MongoDBJsonProperty) {
    val property = parent as? MongoDBJsonProperty ?: item
    val nextElement = PsiTreeUtil.skipWhitespacesForward(property)
    if (nextElement is PsiErrorElement) {
      val forward = PsiTreeUtil.skipWhitespacesForward(nextElement)
      return when {
        parent is MongoDBJsonProperty -> forward is MongoDBJsonProperty
        else -> forward is MongoDBJsonValue
      }
    }
  }
  return false
}

/*
 * Folds Liquibase placeholders in XML changelogs into the value they resolve to. buildFoldRegions
 * walks files whose root tag is databaseChangeLog and adds a region for each placeholder reference
 * that resolves. getPlaceholderText resolves the reference again and shows the target tag's value
 * attribute, shortened.
 */
package com.intellij.persistence.liquibase

import com.intellij.application.options.CodeStyle
import com.intellij.lang.ASTNode
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiRecursiveElementVisitor
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

internal class LiquibasePlaceholderFoldingBuilder : FoldingBuilderEx() {
  override fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor> = when {
    quick -> FoldingDescriptor.EMPTY_ARRAY
    (root as? XmlFile)?.document?.rootTag?.name != "databaseChangeLog" -> FoldingDescriptor.EMPTY_ARRAY
    else -> buildList {
      root.accept(object : PsiRecursiveElementVisitor() {
        override fun visitElement(element: PsiElement) {
          // Once an element yields a region its children are skipped, so nothing nested inside
          // gets a second region.
          element.createFoldingDescriptor(getReference(element))?.let { add(it) } ?: super.visitElement(element)
        }
      })
    }.toTypedArray()
  }

  override fun getPlaceholderText(node: ASTNode): String = with(node.psi) {
    val xmlTag = getReference(this)?.multiResolve(false)?.firstOrNull()?.element as? XmlTag
    val value = xmlTag?.getAttributeValue("value").orEmpty()
    // A blank value, or a reference that no longer resolves to a tag, shows as <empty>.
    if (value.trim { it <= ' ' }.isEmpty()) {
      return "<empty>"
    }

    val psiFile = xmlTag?.containingFile ?: return value
    val maxLength = getPlaceholderTextMaxLength(psiFile)
    // With a right margin of 120, for example, values longer than 60 characters end in an
    // ellipsis.
    return StringUtil.shortenTextWithEllipsis(value, maxLength, 0)
  }

  override fun isCollapsedByDefault(node: ASTNode): Boolean = true

  private fun PsiElement.createFoldingDescriptor(reference: LiquibasePlaceholderReference?): FoldingDescriptor? {
    reference?.takeIf { it.multiResolve(false).isNotEmpty() } ?: return null

    val range = getRangeForFolding(reference).takeIf { !it.isEmpty }
    range ?: return null

    return object : FoldingDescriptor(this, range) {
      override fun getDependencies(): Set<Any?> {
        // Depending on the file that defines the property lets the fold refresh when that file
        // changes.
        return reference.resolve()?.containingFile?.let { setOf(it) } ?: super.getDependencies()
      }
    }
  }

  private fun getReference(element: PsiElement): LiquibasePlaceholderReference? {
    return element.references.filterIsInstance<LiquibasePlaceholderReference>().firstOrNull()
  }

  private fun PsiElement.getRangeForFolding(reference: LiquibasePlaceholderReference): TextRange {
    val range = reference.rangeInElement
    // rangeInElement is relative to the element, so it is shifted into document offsets.
    return range.shiftRight(textRange.startOffset)
  }

  private fun getPlaceholderTextMaxLength(psiFile: PsiFile): Int =
    CodeStyle.getSettings(psiFile).getRightMargin(psiFile.language) / 2
}

/*
 * Registers two reference providers for Liquibase changelog XML. The first gives every `${...}`
 * span in any attribute value under a `databaseChangeLog` tag a LiquibasePlaceholderReference; the
 * completion contributor reads these references. The second turns the `file` attribute of
 * `include` tags into soft file-path references. These resolve as absolute paths unless
 * `relativeToChangelogFile` is "true".
 */
package com.intellij.persistence.liquibase

import com.intellij.openapi.util.Condition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ProcessingContext
import com.intellij.util.SmartList
import com.intellij.util.text.PlaceholderTextRanges

class LiquibaseXmlReferenceContributor : PsiReferenceContributor() {

  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registrar.registerReferenceProvider(
        PlatformPatterns.psiElement()
            .inside(PlatformPatterns.psiElement(XmlAttributeValue::class.java)
                .inside(false, PlatformPatterns.psiElement(XmlTag::class.java).withName("databaseChangeLog"))),
        LiquibaseXmlReferenceProvider())
    // A file attribute value also matches the first pattern, so it can carry placeholder
    // references alongside the file references.
    registrar.registerReferenceProvider(
        PlatformPatterns.psiElement()
            .inside(PlatformPatterns.psiElement(XmlAttributeValue::class.java)
                .inside(PlatformPatterns.psiElement(XmlAttribute::class.java).withName("file")
                    .inside(PlatformPatterns.psiElement(XmlTag::class.java).withName("include")
                        .inside(false, PlatformPatterns.psiElement(XmlTag::class.java).withName("databaseChangeLog"))))),
        LiquibaseFileReferenceProvider()
    )
  }

  class LiquibaseXmlReferenceProvider : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
      val attributeValue = element.text
      // Each range found between the ${ and } delimiters is relative to the element's own text,
      // which is the offset space the reference needs.
      val ranges = PlaceholderTextRanges.getPlaceholderRanges(attributeValue, "\${", "}")
      val references = SmartList<PsiReference>()
      for (range in ranges) {
        // The text under the range becomes the reference's name and is passed to the reference
        // together with the range.
        val s = range.substring(attributeValue)
        references.add(LiquibasePlaceholderReference(s, element, range))
      }

      return references.toTypedArray()
    }
  }

  class LiquibaseFileReferenceProvider : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
      // This is the nearest enclosing tag, which is the include tag for values of its file
      // attribute.
      val xmlTag = PsiTreeUtil.getParentOfType(element, XmlTag::class.java) ?: return PsiReference.EMPTY_ARRAY
      // Only the exact value "true" counts; an absent attribute or "TRUE" gives absolute-path
      // resolution.
      val relative = xmlTag.getAttributeValue("relativeToChangelogFile") == "true"
      val fileReferenceSet = object : FileReferenceSet(element) {
        // Soft references do not report unresolved paths as errors.
        override fun isSoft(): Boolean {
          return true
        }

        override fun isAbsolutePathReference(): Boolean {
          return !relative
        }

        // Completion lists XML files and the directories that may contain them.
        override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> {
          return Condition<PsiFileSystemItem> {it ->  it.isDirectory || isXmlFile(it)}
        }
      }
      // getAllReferences returns file references, which are cast to the PsiReference array the
      // provider contract needs.
      return fileReferenceSet.getAllReferences() as Array<PsiReference>
    }

    private fun isXmlFile(psiElement: PsiFileSystemItem): Boolean {
      return if (psiElement.isDirectory) {
        false
      } else {
        // The file is looked up through the PSI manager so its parsed type can be tested;
        // directories were already answered false above.
        psiElement.manager.findFile(psiElement.virtualFile) is XmlFile
      }
    }
  }
}

/*
 * Resolves a Liquibase placeholder name to `property` tags and builds completion items from the
 * same tags. Tags are gathered from the element's own changelog document, then from every other
 * `databaseChangeLog` XML file in the containing directory and its ancestors, up to the content
 * root. `getDeclaredProperties` concatenates two lazy sequences, so the directory walk runs only
 * when a consumer iterates past the local tags. `multiResolve` filters these tags by name, and
 * `getVariantsIterator` turns them into lookup elements.
 */
package com.intellij.persistence.liquibase

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlDocument
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import kotlin.sequences.Sequence
import kotlin.sequences.SequenceScope
import kotlin.sequences.emptySequence
import kotlin.sequences.sequence

/**
 * Completion provide and resolve references for placeholders defined in liquibase files.
 */
class LiquibasePlaceholderReference(private val property: String, psiElement: PsiElement, textRange: TextRange)
  : PsiReferenceBase.Poly<PsiElement>(psiElement, textRange, false) {

  /**
   * Returns every tag whose `name` attribute equals `property`, so a name declared in several
   * changelogs yields several results. An undeclared name yields an empty array.
   */
  override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
    // An element that is not inside a file resolves to nothing.
    val context = PsiTreeUtil.getParentOfType(myElement, PsiFile::class.java) ?: return ResolveResult.EMPTY_ARRAY
    val matchingPropertyTags = getDeclaredProperties(context)
      .filter { propertyTag -> propertyTag.getAttributeValue("name") == property }
      .toList()
    return PsiElementResolveResult.createResults(matchingPropertyTags)
  }

  /**
   * Tags whose `name` or `value` is missing or empty are skipped. For example, `<property
   * name="schema" value="public"/>` in db.xml shows as "schema 'public'" with type text db.xml, at
   * priority 1000.
   */
  fun getVariantsIterator(context: PsiFile): Iterator<LookupElement> {
    return getDeclaredProperties(context).mapNotNull { element ->
      val key = element.getAttributeValue("name").takeIf { !it.isNullOrEmpty() } ?: return@mapNotNull null
      val value = element.getAttributeValue("value").takeIf { !it.isNullOrEmpty() } ?: return@mapNotNull null

      PrioritizedLookupElement.withPriority(
        LookupElementBuilder.create(key)
          .withIcon(AllIcons.Providers.Liquibase)
          .withTailText(" '$value'")
          .withTypeText(element.containingFile.name),
        1000.0
      )
    }.iterator()
  }

  /**
   * Local tags come first, and the cross-file search is appended lazily after them.
   */
  private fun getDeclaredProperties(context: PsiFile): Sequence<XmlTag> {
    return getPropertyTags() +  // we search in the same file
           getRootChangelogPropertyTags(context) // but we also search for the 'root changelog' if it exist
  }

  private fun getPropertyTags(): Sequence<XmlTag> {
    // If the element has no enclosing XmlDocument, the null is passed on and produces an empty
    // sequence.
    val changelogDocument = PsiTreeUtil.getParentOfType(element, XmlDocument::class.java)
    return getPropertyTags(changelogDocument)
  }

  private fun getRootChangelogPropertyTags(context: PsiFile): Sequence<XmlTag> {
    return findRootChangelogs(context).flatMap { getPropertyTags(it.document) }
  }

  private fun findRootChangelogs(context: PsiFile): Sequence<XmlFile> {
    val containingDirectory = context.containingDirectory
    // Files outside any content root get no cross-file search.
    val root = ProjectFileIndex.getInstance(context.project).getContentRootForFile(context.virtualFile) ?: return emptySequence()
    // The sequence builder defers the walk, and each new iteration walks the directories again.
    return sequence {
      collectChangelogFiles(containingDirectory, context, root)
    }
  }

  // Walks up from the given directory to the content root, yielding every changelog file other than the context file
  private suspend fun SequenceScope<XmlFile>.collectChangelogFiles(psiDirectory: PsiDirectory?, context: PsiFile, root: VirtualFile) {
    // Recursion stops at a null directory or at one not under the root. Because the check is
    // non-strict, the root directory itself is still scanned.
    if (psiDirectory == null || !VfsUtil.isAncestor(root, psiDirectory.virtualFile, false)) return

    psiDirectory.files.forEach {
      if (it is XmlFile && it != context) {
        // Only XML files whose root tag is `databaseChangeLog` count as changelogs.
        if ((it.rootTag)?.name == "databaseChangeLog") {
          yield(it)
        }
      }
    }
    // Each level recurses into its parent, so the depth is bounded by the directory depth below
    // the root.
    collectChangelogFiles(psiDirectory.parentDirectory, context, root)
  }

  private fun getPropertyTags(xmlDocument: XmlDocument?): Sequence<XmlTag> {
    // Only direct `property` children of the root tag are found; nested ones are ignored.
    return xmlDocument?.rootTag?.findSubTags("property")?.asSequence() ?: emptySequence<XmlTag>()
  }
}

/*
 * Gives the Liquibase icon to files with a supported extension, inside a changelog directory,
 * whose first 100 characters contain databaseChangeLog; cheaper checks run first, so text is read
 * only for candidates.
 */
package com.intellij.persistence.liquibase

import com.intellij.icons.AllIcons
import com.intellij.ide.IconProvider
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

import javax.swing.Icon

internal class LiquibaseChangelogIconProvider : IconProvider() {
  override fun getIcon(element: PsiElement, flags: Int): Icon? {
    val psiFile = element as? PsiFile ?: return null
    if (SUPPORTED_EXTENSIONS.none { psiFile.name.endsWith(it) }) {
      return null
    }

    if (!isUnderDbChangelogDir(psiFile.parent)) {
      return null
    }
    val text = VfsUtil.loadText(psiFile.virtualFile, 100) // File should start with <databaseChangeLog> in most cases
    return AllIcons.Providers.Liquibase.takeIf { text.contains("databaseChangeLog") }
  }
}

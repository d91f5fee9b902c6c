/*
 * Adds a new-file action offering two Liquibase changelog templates, XML and YAML, and shows it
 * only in a changelog directory. The platform template action calls buildDialog to fill the kind
 * chooser, then creates the file from the chosen template name.
 */
package com.intellij.persistence.liquibase

import com.intellij.icons.AllIcons
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.persistence.PersistenceBundle
import com.intellij.psi.PsiDirectory

internal class CreateLiquibaseChangelogAction : CreateFileFromTemplateAction(), DumbAware {
  override fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder) {
    builder.apply {
      setTitle(PersistenceBundle.message("liquibase.changelog"))
      // The third argument is the file template name used to create the file.
      addKind(PersistenceBundle.message("liquibase.changelog.xml"), AllIcons.Providers.Liquibase, "Liquibase Changelog.xml")
      addKind(PersistenceBundle.message("liquibase.changelog.yaml"), AllIcons.Providers.Liquibase, "Liquibase Changelog.yaml")
    }
  }

  override fun getActionName(directory: PsiDirectory?, newName: String, templateName: String?): String {
    return PersistenceBundle.message("actions.create.liquibase.changelog.name")
  }

  override fun isAvailable(dataContext: DataContext): Boolean {
    // The base checks run first, so the directory test is reached only when the action would
    // otherwise show.
    if (!super.isAvailable(dataContext)) return false

    val view = dataContext.getData(LangDataKeys.IDE_VIEW)

    // Only the first selected directory decides; with no view or no directory, null is passed on.
    val directory = view?.directories?.firstOrNull()
    return isUnderDbChangelogDir(directory)
  }
}

/*
 * Reports whether a file or directory lies anywhere below a directory named `changelog` whose
 * parent is named `db`. Each overload walks up the ancestors and tests every child/parent name
 * pair with the shared private check.
 */
package com.intellij.persistence.liquibase

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory

fun isUnderDbChangelogDir(currentFile: VirtualFile): Boolean {
  var vFile = currentFile
  var parent = vFile.parent
  while (parent != null) {
    // For /p/db/changelog/a.xml, the pair (a.xml, changelog) fails, then (changelog, db) matches,
    // so the result is true.
    if (isUnderDbChangelogDir(vFile.name, parent.name)) {
      return true
    }
    vFile = parent
    parent = vFile.parent
  }
  return false
}

fun isUnderDbChangelogDir(currentDirectory: PsiDirectory?): Boolean {
  if (currentDirectory == null) return false
  var directory = currentDirectory
  // The walk stops at the root, which has no parent to pair with. The starting directory itself is
  // tested, so db/changelog counts as under.
  while (directory != null && directory.parentDirectory != null) {
    val name = directory.name
    val parentDirectory: PsiDirectory? = directory.parentDirectory
    if (isUnderDbChangelogDir(name, parentDirectory ?.name)) {
      return true
    }
    directory = directory.parentDirectory
  }
  return false
}

private fun isUnderDbChangelogDir(dirName: String?, parentDirName: String?): Boolean {
  return dirName == "changelog" && parentDirName == "db"
}

/*
 * Supplies editor tab titles and icons for database console files. The title is the file name
 * followed by the current schema of the active console whose editor shows that file, e.g.
 * "console: public". Null is returned when the file is not a console, when no active console owns
 * it, or when its schema is null. The icon is the data source icon of the console file.
 */
package com.intellij.persistence.database.console;

import com.intellij.ide.FileIconProvider;
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsoleEditorTabTitleProvider implements EditorTabTitleProvider, FileIconProvider {
  @Nullable
  @Override
  public String getEditorTabTitle(Project project, VirtualFile file) {
    JdbcConsole console = findConsoleByFile(project, file);
    String schema = console == null ? null : console.getCurrentSchema();
    if (schema == null) return null;
    return file.getName() + ": " + schema;
  }

  private static JdbcConsole findConsoleByFile(Project project, VirtualFile file) {
    // Matches by identity of the virtual file; the first active console whose language console
    // uses this exact file wins.
    if (!(file instanceof DatabaseElementVirtualFileImpl.Console)) return null;
    for (JdbcConsole console : JdbcConsole.getActiveConsoles(project)) {
      if (console.getLanguageConsole().getVirtualFile() == file) {
        return console;
      }
    }
    return null;
  }

  @Nullable
  @Override
  public Icon getIcon(@NotNull VirtualFile file, @Iconable.IconFlags int flags, @Nullable Project project) {
    if (!(file instanceof DatabaseElementVirtualFileImpl.Console)) return null;
    final DbDataSourceElement dataSource = ((DatabaseElementVirtualFileImpl.Console)file).getDataSource();
    return dataSource != null ? dataSource.getIcon() : null;
  }
}

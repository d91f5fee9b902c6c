/*
 * Maps a select-in context to the database model element to reveal. For an element file, this is
 * the table column under the selector when there is one, or else the element itself. For a console
 * file, it is its data source. For any other file, it is the data source of the console attached
 * to it, or null.
 */
package com.intellij.persistence.database.editor;

import com.intellij.ide.SelectInContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.console.JdbcConsole;
import com.intellij.persistence.database.console.JdbcConsoleProvider;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;

public class DatabaseElementSelectInProvider implements NullableFunction<SelectInContext, DbElement> {
  @Override
  public DbElement fun(SelectInContext selectInContext) {
    final VirtualFile file = selectInContext.getVirtualFile();
    DbElement target;
    if (file instanceof DatabaseElementVirtualFileImpl) {
      final DbElement dbElement = ((DatabaseElementVirtualFileImpl)file).findElement();
      Object selector = selectInContext.getSelectorInFile();
      final ColumnPomTarget column = selector instanceof PsiElement ? ColumnPomTarget.unwrapTarget((PsiElement)selector) : null;
      // The column is found by name in the table. When the selector is not a column target, the
      // element is not a table, or no column of that name exists, chooseNotNull falls back to the
      // element itself.
      final DbColumnElement columnElement = column == null || !(dbElement instanceof DbTableElement) ? null : ((DbTableElement)dbElement).findColumn(column.getColumn().name);
      target = ObjectUtils.chooseNotNull(columnElement, dbElement);
    } else if (file instanceof DatabaseElementVirtualFileImpl.Console) {
      target = ((DatabaseElementVirtualFileImpl.Console)file).getDataSource();
    } else {
      Project project = selectInContext.getProject();
      final JdbcConsole attachedConsole = JdbcConsoleProvider.getAttachedConsole(PsiManager.getInstance(project).findFile(file));
      // The attached console's data source is mapped back to its model element by unique id; with
      // no attached console, the result is null.
      target = attachedConsole == null ? null : DbPsiFacade.getInstance(project).findDataSource(attachedConsole.getDataSource().getUniqueId());
    }
    return target;
  }
}

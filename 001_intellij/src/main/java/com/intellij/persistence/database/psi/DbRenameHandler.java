/*
 * Decides whether rename applies to a database element and performs it. isVetoedElement holds the
 * shared rule: data sources and elements with an SqlElement delegate are allowed, catalogs and
 * schemas are refused, and tables, views and columns depend on dialect support; anything else is
 * refused. invoke dispatches on the delegate. PSI delegates go to the platform rename handler
 * together with all of the element's PSI delegates, and table or column metadata delegates rename
 * the element itself. Data sources are renamed through an input dialog.
 * DatabaseVetoRenameCondition exposes the same rule as a condition.
 */
package com.intellij.persistence.database.psi;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandlerFactory;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.rename.RenameHandler;
import com.intellij.sql.psi.SqlElement;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

public class DbRenameHandler implements RenameHandler {

  public boolean isAvailableOnDataContext(DataContext dataContext) {
    PsiElement element = PsiElementRenameHandler.getElement(dataContext);
    return (element instanceof DbElement) && !isVetoedElement((DbElement)element);
  }

  private static boolean isVetoedElement(@NotNull DbElement element) {
    if (element instanceof DbDataSourceElement) {
      return false;
    }
    Object delegate = element.getDelegate();
    // An SqlElement delegate allows renaming before any catalog, schema or dialect check is
    // reached.
    if (delegate instanceof SqlElement) return false;
    if (element instanceof DbCatalogElement || element instanceof DbSchemaElement) return true;
    DatabaseDialect dialect = DbImplUtil.getDatabaseDialect(element);
    if (element instanceof DbTableElement) {
      TableType tableType = ((DbTableElement)element).getTableType();
      // A TABLE is vetoed when the dialect lacks table rename, and a VIEW when it lacks view
      // rename; every other table type is always vetoed.
      if (tableType == TableType.TABLE) return !dialect.supportsRenameTable();
      if (tableType == TableType.VIEW) return !dialect.supportsRenameView();
      return true;
    }
    if (element instanceof DbColumnElement) {
      DbTableElement table = ((DbColumnElement)element).getTable();
      // A column is renameable only when its table is a plain TABLE and the dialect supports
      // column rename, so view columns are always vetoed.
      return table.getTableType() != TableType.TABLE || !dialect.supportsRenameColumn();
    }
    return true;
  }

  public boolean isRenaming(DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }

  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    // The element is read from the data context, because the array overload below passes null for
    // the editor and file.
    PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    Object delegate = psiElement instanceof DbElement ? ((DbElement)psiElement).getDelegate() : null;
    if (delegate instanceof PsiElement) {
      // All PsiElement delegates are handed to the rename handler together, not just the first.
      PsiElement[] elements = ContainerUtil.findAllAsArray(((DbElementImpl)psiElement).getDelegates(), PsiElement.class);
      RenameHandler renameHandler = RefactoringActionHandlerFactory.getInstance().createRenameHandler();
      renameHandler.invoke(project, elements, dataContext);
    }
    else if (delegate instanceof DatabaseTableData || delegate instanceof DatabaseColumnInfo) {
      RenameHandler renameHandler = RefactoringActionHandlerFactory.getInstance().createRenameHandler();
      renameHandler.invoke(project, new PsiElement[]{psiElement}, dataContext);
    }
    else if (psiElement instanceof DbDataSourceElement) {
      String title = ((DbDataSourceElement)psiElement).getName();
      String name = Messages
        .showInputDialog(project, "Rename Data Source '" + title + "' to:", "Rename",
                         Messages.getQuestionIcon(), title, null);
      // A cancelled dialog or empty input leaves the data source name unchanged.
      if (StringUtil.isNotEmpty(name)) {
        ((DbDataSourceElement)psiElement).setName(name);
      }
    }
  }

  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    // The given elements array is ignored, and the target is re-read from the data context.
    invoke(project, null, null, dataContext);
  }

  public static class DatabaseVetoRenameCondition implements Condition<PsiElement> {
    @Override
    public boolean value(PsiElement element) {
      // Returns true when rename must be refused.
      return element instanceof DbElement && isVetoedElement((DbElement)element);
    }
  }
}

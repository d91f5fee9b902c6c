/*
 * Renames database tables and columns shown as PSI elements by building rename DDL, showing it in
 * an editable preview, running it against the data source, and only then renaming references in
 * code. canProcessElement limits this to tables and columns whose dialect supports the rename, and
 * createRenameDialog supplies DbRenameDialog, which regenerates the preview text whenever the
 * typed name changes. On confirmation the dialog wraps the preview panel's query and a
 * LoaderContext in a DatabaseRefactoringHandler, which MyRenameProcessor runs before the standard
 * usage rename. addToContext decides which tables the loader context includes and what it focuses
 * afterwards.
 */
package com.intellij.persistence.database.psi;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.persistence.database.view.DatabaseRefactoringHandler;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.persistence.database.view.ui.SqlPreviewPanel;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbRenamePsiElementProcessor extends RenamePsiElementProcessor {

  public boolean canProcessElement(@NotNull final PsiElement element) {
    if (element instanceof DbElement) {
      final Object delegateElement = ((DbElement)element).getDelegate();
      final DatabaseDialect dialect = DbImplUtil.getDatabaseDialect((DbElement)element);
      // Because && binds tighter than ||, a table delegate needs supportsRenameTable and a column
      // delegate needs supportsRenameColumn; any other delegate type yields false.
      return delegateElement instanceof DatabaseTableData && dialect.supportsRenameTable() ||
             delegateElement instanceof DatabaseColumnInfo && dialect.supportsRenameColumn();
    }

    return false;
  }

  @NotNull
  public RenameDialog createRenameDialog(@NotNull final Project project, @NotNull final PsiElement element,
                                         final PsiElement nameSuggestionContext, final Editor editor) {
    return new DbRenameDialog(project, element, nameSuggestionContext, editor);
  }

  /**
   * Only tables and columns add anything to the context; for any other element kind the context is
   * left untouched and nothing is focused.
   */
  public static void addToContext(final LoaderContext context, final DbElement element,
                                  final String newName,
                                  final boolean selectOnSuccess) {
    Object elementToFocus = null;
    if (element instanceof DbTableElement) {
      final DatabaseTableData table = (DatabaseTableData)element.getDelegate();
      // The new table copies schema, catalog, type and data source from the old one, so only the
      // name differs; both old and new are included in the context.
      final DatabaseTableData newTable = new DatabaseTableData(newName, table.getSchema(), table.getCatalog(), table.getType(), table.getDataSource());
      context.include(table);
      context.include(newTable);
      // The focus target is the old table object, not newTable.
      elementToFocus = table;
    }
    else if (element instanceof DbColumnElement) {
      context.include(element.getDbParent());
      // Only the name and parent table come from the rename; the remaining constructor arguments
      // are fixed, so this object serves as the focus target for the renamed column.
      elementToFocus = new DatabaseTableFieldData(newName, "", -1, 0, 0, false, (DatabaseTableData)element.getDbParent().getDelegate());
    }

    // The dialog passes true here only when the database tool window held focus when the dialog
    // opened.
    if (selectOnSuccess && elementToFocus != null) {
      context.setElementToFocus(elementToFocus);
    }
  }

  public static class DbRenameDialog extends RenameDialog {
    private final boolean mySelectViewOnSuccess;
    private SqlPreviewPanel myPreviewPanel;

    public DbRenameDialog(@NotNull final Project project,
                          @NotNull final PsiElement psiElement,
                          @Nullable final PsiElement nameSuggestionContext,
                          final Editor editor) {
      super(project, psiElement, nameSuggestionContext, editor);

      final ToolWindow window = DatabaseView.getDatabaseToolWindow(project);
      // False when the project has no database tool window.
      mySelectViewOnSuccess = window != null && UIUtil.isFocusAncestor(window.getComponent());
    }

    @Nullable
    protected JComponent createCenterPanel() {
      final PsiElement myElement = getPsiElement();
      if (myElement instanceof DbElement) {
        final JPanel panel = new JPanel(new BorderLayout());

        final DbElement dbElement = (DbElement)myElement;
        // The preview starts with the statement for the initial name; if generation fails here,
        // the preview and refactor actions are disabled immediately.
        myPreviewPanel =
          new SqlPreviewPanel(myProject, DbImplUtil.getDatabaseDialect(dbElement), generateStatementSafe(dbElement), getDimensionServiceKey());
        panel.add(myPreviewPanel, BorderLayout.CENTER);

        return panel;
      }
      return null;
    }

    protected void processNewNameChanged() {
      // invokeLater defers the preview update, so the superclass handling below runs before the
      // preview is regenerated.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          myPreviewPanel.updatePreview(generateStatementSafe((DbElement)getPsiElement()));
        }
      });
      super.processNewNameChanged();
    }

    @NotNull
    private String generateStatement(@NotNull final DbElement myElement) {
      final String newName = getNewName();
      final DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(myElement, false);
      final DatabaseDialect dialect = DbImplUtil.getDatabaseDialect(myElement.getDataSource().getDataSource());

      if (myElement instanceof DbTableElement) {
        final DatabaseTableData table = (DatabaseTableData)myElement.getDelegate();

        // Table types that are neither tables nor views add no statement to the builder.
        final TableType type = table.getTableType();
        if (TableType.isTable(type)) {
          dialect.sqlRenameTable(builder, table, newName).newStatement();
        }
        else if (TableType.isView(type)) {
          dialect.sqlRenameView(builder, table, newName).newStatement();
        }
      }
      else if (myElement instanceof DbColumnElement) {
        final DatabaseColumnInfo columnInfo = (DatabaseColumnInfo)myElement.getDelegate();
        dialect.sqlAlterColumnName(builder, columnInfo, newName).newStatement();
      }

      // All statements collected by the builder are joined into the single string the preview
      // panel displays.
      return DatabaseDialogsHelper.concatQueries(builder.getStatements());
    }

     @NotNull
    private String generateStatementSafe(@NotNull final DbElement myElement) {
      try {
        return generateStatement(myElement);
      }
      catch (UnsupportedOperationException e) {
        // When the dialect throws UnsupportedOperationException, both actions are disabled and the
        // preview shows the exception message as an SQL comment line.
        getPreviewAction().setEnabled(false);
        getRefactorAction().setEnabled(false);
        return "-- " + e.getMessage();
      }
    }

    protected RenameProcessor createRenameProcessor(final String newName) {
      DatabaseRefactoringHandler handler = createHandler();
      return new MyRenameProcessor(getProject(), getPsiElement(), handler, newName, isSearchInComments(), isSearchInNonJavaFiles());
    }

    private DatabaseRefactoringHandler createHandler() {
      final DbElement element = (DbElement)getPsiElement();
      // The SQL to run is read from the preview panel rather than regenerated, so it is whatever
      // the panel holds when the dialog is confirmed.
      final DatabaseRefactoringHandler handler = new DatabaseRefactoringHandler(element.getDataSource())
        .setStatement(myPreviewPanel.getQuery());

      final LoaderContext context = handler.getContext();
      addToContext(context, element, getNewName(), mySelectViewOnSuccess);
      return handler;
    }

  }

  public static class MyRenameProcessor extends RenameProcessor {
    /**
     * Built by the dialog; carries the SQL and the loader context for this rename.
     */
    private final DatabaseRefactoringHandler myHandler;

    public MyRenameProcessor(Project project,
                             PsiElement element,
                             DatabaseRefactoringHandler handler, @NotNull @NonNls String newName,
                             boolean isSearchInComments,
                             boolean isSearchTextOccurrences) {
      super(project, element, newName, isSearchInComments, isSearchTextOccurrences);
      myHandler = handler;
    }

    private ActionCallback runStatements() {
      // Executes the statement set on the handler in createHandler and reports completion through
      // the returned callback.
      return myHandler.runStatements();
    }

    protected void execute(final UsageInfo[] usages) {
      // the usages are renamed only after the database statements have succeeded
      runStatements().doWhenDone(new Runnable() {
        public void run() {
          MyRenameProcessor.super.execute(usages);
        }
      });
    }
  }
}

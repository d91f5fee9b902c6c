/*
 * Builds a SQL migration script from a directory-diff model that compares two database structures,
 * and shows the script in a read-only, syntax-highlighted dialog. Each action has a fixed
 * direction: FORWARD migrates the left (source) side and BACKWARD migrates the right (target)
 * side. actionPerformed creates three DdlBuilders qualified against the migrated side and lets
 * createMigration walk the diff elements to fill them. It then joins the key-drop, main and
 * key-add statements in that order. createMigration recurses into changed tables by building a
 * nested diff model of the two tables.
 */
package com.intellij.persistence.database.diff;

import com.intellij.ide.diff.DiffElement;
import com.intellij.ide.diff.DiffType;
import com.intellij.ide.diff.DirDiffElement;
import com.intellij.ide.diff.DirDiffModel;
import com.intellij.ide.diff.DirDiffModelHolder;
import com.intellij.ide.diff.DirDiffOperation;
import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diff.DirDiffManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.configuration.actions.IconWithTextAction;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DialectUtils;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.EmptyIcon;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements DirDiffModelHolder so the diff UI can hand over its model. setModel must run before
 * update or actionPerformed, because both read myModel.
 */
public class DbMigrationAction extends IconWithTextAction implements DirDiffModelHolder {
  private final Direction myDirection;
  private DirDiffModel myModel;

  /**
   * FORWARD is labelled "Migrate Left" and treats the source dir as the side being migrated;
   * BACKWARD is labelled "Migrate Right" and treats the target dir that way.
   */
  enum  Direction {
    FORWARD, BACKWARD;
  }

  public DbMigrationAction(final Direction direction) {
    super(direction == Direction.FORWARD ? "Migrate &Left" : "Migrate &Right");
    // Empty icons make the button text-only in both its enabled and disabled states.
    getTemplatePresentation().setDisabledIcon(EmptyIcon.ICON_0);
    getTemplatePresentation().setIcon(EmptyIcon.ICON_0);
    myDirection = direction;
  }

  @Override
  public void update(final AnActionEvent e) {
    // The action is enabled only while the model lists at least one diff element.
    e.getPresentation().setEnabled(!myModel.getElements().isEmpty());
    // When the toolbar uses a custom component, it gets the description built in setModel as its
    // tooltip.
    final JComponent component = (JComponent)e.getPresentation().getClientProperty("customComponent");
    if (component != null) {
      component.setToolTipText(e.getPresentation().getDescription());
    }
  }

  @Override
  public void actionPerformed(final AnActionEvent e) {
    final DirDiffModel m = myModel;
    final Project project = e.getProject();
    if (project == null) {
      return;
    }
    final DdlBuilder builder = createDdlBuilder(project, m);
    final DdlBuilder dropKeyBuilder = createDdlBuilder(project, m);
    final DdlBuilder addKeyBuilder = createDdlBuilder(project, m);
    try {
      createMigration(project, m, builder, addKeyBuilder, dropKeyBuilder, myDirection);
    }
    catch (UnsupportedOperationException uoe) {
      final Component source = e.getInputEvent().getComponent();
      Messages.showErrorDialog(source, uoe.getLocalizedMessage(), "Migration Not Available");
      return;
    }

    final DiffElement targetDir = myDirection == Direction.FORWARD ? m.getSourceDir() : m.getTargetDir();
    // Highlighting uses the SQL dialect of the migrated side, the same side that createDdlBuilder
    // qualifies names against.
    final Language language = DbSqlUtil.getSqlDialect((DbElement)targetDir.getValue());
    String sqlFileContent = DialectUtils.sqlConcat(ContainerUtil.concat(dropKeyBuilder.getStatements(), builder.getStatements(), addKeyBuilder.getStatements()));
    final EditorFactory instance = ObjectUtils.assertNotNull(EditorFactory.getInstance());
    // An in-memory PSI file named migration.sql gives the script a language, so it can be
    // highlighted and gets a backing document.
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText("migration.sql", language, sqlFileContent);
    final Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
    final Editor editor = instance.createViewer(document);
    SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(language, project, psiFile.getVirtualFile());
    ((EditorEx)editor).setHighlighter(new LexerEditorHighlighter(highlighter, editor.getColorsScheme()));
    final DialogBuilder dialogBuilder = new DialogBuilder(project);
    dialogBuilder.setCenterPanel(editor.getComponent());
    dialogBuilder.addCloseButton();
    DiffElement source = myDirection == Direction.FORWARD ? m.getSourceDir() : m.getTargetDir();
    DiffElement target = myDirection == Direction.FORWARD ? m.getTargetDir() : m.getSourceDir();
    // For example, FORWARD with paths A (left) and B (right) gives the title 'A' to 'B' Migration.
    dialogBuilder.setTitle('\'' + source.getPresentablePath() + "' to '" + target.getPresentablePath() + "' Migration");
    dialogBuilder.showModal(false);
    // Viewers created through EditorFactory have to be released. This happens when the dialog is
    // disposed.
    dialogBuilder.addDisposable(new Disposable() {
      @Override
      public void dispose() {
        instance.releaseEditor(editor);
      }
    });
  }

  /**
   * Takes schema and catalog names from the migrated side's root. A schema gives its own name plus
   * its parent catalog's name, a catalog gives only the catalog name, and any other value gives
   * null for both. The overridden qualifiedRef ignores the schema and catalog passed in and always
   * uses these names. As a result, every reference in the generated DDL points at the migrated
   * side.
   */
  private DdlBuilder createDdlBuilder(final Project project, final DirDiffModel m) {
    final Object target = myDirection == Direction.FORWARD ? m.getSourceDir().getValue() : m.getTargetDir().getValue();
    final DbSchemaElement schemaElement = target instanceof DbSchemaElement? (DbSchemaElement)target : null;
    final DbCatalogElement catalogElement = target instanceof DbSchemaElement? schemaElement.getDbParent() : target instanceof DbCatalogElement? (DbCatalogElement)target : null;

    final String schemaName = schemaElement != null? schemaElement.getName() : null;
    final String catalogName = catalogElement != null? catalogElement.getName() : null;
    final DdlBuilder builder = new DdlBuilder() {
      @NotNull
      @Override
      public DdlBuilder qualifiedRef(@NotNull String name, @Nullable final String schema, @Nullable final String catalog, @Nullable final String packageName) {
        final DdlBuilder builder = super.qualifiedRef(name, schemaName, catalogName, packageName);
        assert builder != null;
        return builder;
      }
    }.splitStatements(true).qualifyReferences(true).quoteIdentifiers(false).applyCodeStyle(project);

    // Dialect-specific configuration is applied only when the root value is a DbElement.
    if (target instanceof DbElement) {
      builder.configureFor((DbElement)target);
    }
    return builder;
  }

  /**
   * All three builders are shared across recursive calls, so statements for nested tables are
   * appended to the same output as the top level.
   */
  private static void createMigration(final Project project,
                                      final DirDiffModel model,
                                      final DdlBuilder builder,
                                      final DdlBuilder addKeyBuilder,
                                      final DdlBuilder dropKeyBuilder,
                                      final Direction direction) {
    final List<? extends DirDiffElement> elements = model.getElements();
    // Both roots are cast to DbDiffElement, so the model must come from database diff elements.
    final DatabaseDialect sourceDialect = DbImplUtil.getDatabaseDialect(((DbDiffElement)model.getSourceDir()).getValue());
    final DatabaseDialect targetDialect = DbImplUtil.getDatabaseDialect(((DbDiffElement)model.getTargetDir()).getValue());
    final boolean isMigrateSource = direction == Direction.FORWARD;
    for (DirDiffElement dirDiffElement : elements) {
      final DiffType type = dirDiffElement.getType();
      final DirDiffOperation operation = dirDiffElement.getOperation();
      // Elements with no operation, or with EQUAL or NONE, produce no statements.
      if (operation != null && operation != DirDiffOperation.EQUAL && operation != DirDiffOperation.NONE) {
        final boolean forwardAccordingType =
          (type == DiffType.SOURCE && isMigrateSource) || (type == DiffType.TARGET && !isMigrateSource);
        if (type == DiffType.SOURCE) {
          // When migrating the right side, a DELETE of a left-only element is skipped.
          if (!isMigrateSource && operation == DirDiffOperation.DELETE) continue; // irrelevant
          DiffElement diffElement = dirDiffElement.getSource();
          ((DbDiffElement)diffElement).generateMigrationStatements(builder, addKeyBuilder, dropKeyBuilder, forwardAccordingType? null : targetDialect);
        }
        else if (type == DiffType.TARGET) {
          // When migrating the left side, a DELETE of a right-only element is skipped.
          if (isMigrateSource && operation == DirDiffOperation.DELETE) continue; // irrelevant
          DiffElement diffElement = dirDiffElement.getTarget();
          ((DbDiffElement)diffElement).generateMigrationStatements(builder, addKeyBuilder, dropKeyBuilder, forwardAccordingType? null : sourceDialect);
        }
        else if (type == DiffType.CHANGED) {
          DiffElement source = dirDiffElement.getSource();
          DiffElement target = dirDiffElement.getTarget();
          // COPY_TO is skipped when migrating the left side, and COPY_FROM when migrating the
          // right side.
          if (isMigrateSource && operation == DirDiffOperation.COPY_TO ||
              !isMigrateSource && operation == DirDiffOperation.COPY_FROM) continue; // irrelevant

          // A changed table gets fresh wrappers sharing the model's settings. A nested diff model
          // of the two tables then goes through createMigration again with the same direction and
          // builders.
          if (source instanceof DbTableDiffElement && target instanceof DbTableDiffElement) {
            final DbTableDiffElement src = new DbTableDiffElement((DbTableElement)source.getValue(), true);
            final DbTableDiffElement trg = new DbTableDiffElement((DbTableElement)target.getValue(), true);
            src.setSettings(model.getSettings());
            trg.setSettings(model.getSettings());

            final DirDiffModel newModel = DirDiffManager.getInstance(project).createDiffModel(src, trg, model.getSettings());
            createMigration(project, newModel, builder, addKeyBuilder, dropKeyBuilder, direction);
          }
          if (source instanceof DbColumnDiffElement && target instanceof DbColumnDiffElement) {
            final DbColumnElement src = (DbColumnElement)source.getValue();
            final DbColumnElement trg = (DbColumnElement)target.getValue();
            // A column type change is emitted in the migrated side's dialect, with the migrated
            // column first. For example, FORWARD passes (src, trg) to sourceDialect. newStatement
            // closes the statement.
            final DatabaseDialect dialect = isMigrateSource? sourceDialect : targetDialect;
            dialect.sqlAlterColumnType(builder,
                                       isMigrateSource? src : trg,
                                       isMigrateSource? trg : src).newStatement();
          }
        }
      }
    }
  }

  /**
   * Stores the model and builds the description "Migrate 'X' to 'Y' state", where X is the
   * migrated side.
   */
  @Override
  public void setModel(final DirDiffModel model) {
    myModel = model;
    final String source = myModel.getSourceDir().getPresentablePath();
    final String target = myModel.getTargetDir().getPresentablePath();
    getTemplatePresentation().setDescription("Migrate '" + (myDirection == Direction.FORWARD ? source : target) + "' to '" +
                                             (myDirection == Direction.FORWARD ? target : source) + "' state");
  }
}

/*
 * Builds SQL-aware editor fields and DDL builders for database dialogs, and turns change events
 * into one deferred callback. createPreviewEditorField wraps query text in an in-memory SQL file
 * and hands it to createLanguageEditorField, which installs highlighting for the file's language
 * in the editor it creates. concatQueries joins generated statements into one script.
 * createDdlBuilder configures a DdlBuilder whose identifier quoting depends on whether it builds
 * create or non-create statements. DocAdapter funnels editor, Swing and item events into
 * processChangeImpl.
 */
package com.intellij.persistence.database.view;

import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseTypedElementInfo;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.ui.EditorTextField;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseDialogsHelper {
  public static EditorTextField createPreviewEditorField(Project project, DatabaseDialect dialect, String query) {
    // The file name only gives the in-memory file a .sql extension; its language is the SQL
    // dialect mapped from the database dialect, and no editor consumer is attached.
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText("a.sql", DbSqlUtil.getSqlDialect(dialect), query);
    return createLanguageEditorField(psiFile, null);
  }

  public static EditorTextField createLanguageEditorField(final PsiFile psiFile, @Nullable final Consumer<Editor> editorConsumer) {
    final Project project = psiFile.getProject();
    final Language dialect = psiFile.getLanguage();
    final Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
    return new EditorTextField(document, project, psiFile.getFileType(), false, false) {
      @Override
      protected EditorEx createEditor() {
        // One-line fields keep the default editor, while multi-line fields get a new editor from
        // EditorFactory on the field's document. Either way the lexer highlighter for the file's
        // language is installed and the editor is marked as embedded in a dialog. The consumer
        // sees the editor only after that setup is done.
        final Editor editor = isOneLineMode() ? super.createEditor()
                                              : ObjectUtils.assertNotNull(EditorFactory.getInstance()).createEditor(getDocument(), project);

        final SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(dialect, project, psiFile.getVirtualFile());
        ((EditorEx)editor).setHighlighter(new LexerEditorHighlighter(highlighter, editor.getColorsScheme()));
        ((EditorEx)editor).setEmbeddedIntoDialogWrapper(true);

        if (editorConsumer != null) {
          editorConsumer.consume(editor);
        }

        return (EditorEx)editor;
      }
    };
  }

  public static String concatQueries(DdlBuilder builder) {
    return concatQueries(builder.getStatements());
  }

  public static String concatQueries(List<String> results) {
    // An empty list yields an empty string rather than a lone semicolon. Otherwise statements are
    // joined with ";\n" and one trailing semicolon is added unless it is already there: ["a", "b"]
    // gives "a;\nb;", while ["a", "b;"] is already "a;\nb;" and stays unchanged.
    if (results.isEmpty()) return "";
    String join = StringUtil.join(results, ";\n");
    return StringUtil.endsWith(join, ";") ? join : join + ";";
  }

  public static DdlBuilder createDdlBuilder(@NotNull final DbElement source) {
    // Defaults to create mode, in which identifier quoting is suppressed for the whole builder.
    return createDdlBuilder(source, true);
  }

  /**
   * With forCreate true, the closing suppressQuoteIdentifiers(true) turns quoting off everywhere.
   * With forCreate false, quoting stays on except for the new name and for identifiers whose
   * object is found in newObjects. The overrides switch suppression on around the super call and
   * back to false afterwards, which matches the builder's state because the chain ends with
   * suppressQuoteIdentifiers(false) in that mode.
   */
  public static DdlBuilder createDdlBuilder(@NotNull final DbElement source, final boolean forCreate, final Object... newObjects) {
    return new DdlBuilder() {
      @NotNull
      @Override
      public DdlBuilder newName(@NotNull String newName) {
        if (!forCreate)
          suppressQuoteIdentifiers(true);
        super.newName(newName);
        if (!forCreate)
          suppressQuoteIdentifiers(false);
        return this;
      }

      @Override
      @NotNull
      public DdlBuilder identifier(@Nullable Object o, @NotNull String token) {
        boolean needSuppressQuotes = !forCreate && o != null && ArrayUtil.indexOf(newObjects, o) > -1;
        if (needSuppressQuotes)
          suppressQuoteIdentifiers(true);
        super.identifier(o, token);
        if (needSuppressQuotes)
          suppressQuoteIdentifiers(false);
        return this;
      }

      @NotNull
      @Override
      public DdlBuilder type(@NotNull DatabaseTypedElementInfo typedElement) {
        // Delegates to the string overload with the element's SQL type.
        return type(typedElement.getSqlType());
      }
    }.qualifyReferences(true).splitStatements(true).configureFor(source).suppressQuoteIdentifiers(forCreate);
  }

  /**
   * Every IntelliJ document change, Swing insert, remove or attribute change, and item state
   * change ends in processChangeImpl, so subclasses implement only that one method.
   */
  public abstract static class DocAdapter extends DocumentAdapter implements DocumentListener, ItemListener {

    public abstract void processChangeImpl();

    private void processChange() {
      // invokeLater runs the handler on the event thread after the current event has been handled.
      // Each event schedules its own call, so a burst of events runs the handler once per event.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          processChangeImpl();
        }
      });
    }

    @Override
    public void documentChanged(DocumentEvent e) {
      processChange();
    }

    @Override
    public void insertUpdate(javax.swing.event.DocumentEvent e) {
      processChange();
    }

    @Override
    public void removeUpdate(javax.swing.event.DocumentEvent e) {
      processChange();
    }

    @Override
    public void changedUpdate(javax.swing.event.DocumentEvent e) {
      processChange();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
      processChange();
    }
  }
}

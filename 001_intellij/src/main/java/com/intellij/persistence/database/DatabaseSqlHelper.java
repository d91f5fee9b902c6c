package com.intellij.persistence.database;

import com.intellij.lang.Language;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.persistence.DatabaseDataKeys;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.ScriptModel;
import com.intellij.persistence.run.ScriptModelBase;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlLanguage;
import com.intellij.sql.psi.impl.SqlCodeFragmentImpl;
import com.intellij.sql.util.SqlUtil;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the plug-in takes from the host's SQL support: the SQL language and its dialects, script
 * models whose statements are those of an SQL file, and SQL fragments edited in fields (a type, an
 * expression, a table reference) that know the data source they are written for. An application
 * service; there is none when the host has no SQL support.
 */
public class DatabaseSqlHelper {
  @Nullable
  public static DatabaseSqlHelper getSqlHelper() {
    return ServiceManager.getService(DatabaseSqlHelper.class);
  }

  @NotNull
  public SqlLanguage getSqlLanguage() {
    return SqlLanguage.INSTANCE;
  }

  /**
   * The script model of an SQL file, whose statements are the file's top-level statements; null
   * for other files. A batch (a whole file run at once) is split the same way.
   */
  @Nullable
  public ScriptModel createScriptModel(@NotNull PsiFile file, boolean batchMode) {
    return file instanceof SqlFile ? new SqlScriptModel((SqlFile)file) : null;
  }

  @NotNull
  public PsiFile createTableReferenceFragment(@NotNull Project project,
                                              @NotNull Language language,
                                              @NotNull DbDataSourceElement dataSource,
                                              @Nullable DbElement context,
                                              @NotNull String text) {
    return createFragment(project, language, dataSource, "table.sql", text, null);
  }

  @NotNull
  public PsiFile createTypeElementFragment(@NotNull Project project,
                                           @NotNull Language language,
                                           @NotNull DbDataSourceElement dataSource,
                                           @NotNull String text) {
    return createFragment(project, language, dataSource, "type.sql", text, null);
  }

  @NotNull
  public PsiCodeFragment createExpressionFragment(@NotNull Project project,
                                                  @NotNull Language language,
                                                  @NotNull DbDataSourceElement dataSource,
                                                  @NotNull String text) {
    return createExpressionFragment(project, language, dataSource, text, null);
  }

  /** An expression written within the statement text given as its context (a condition of that query). */
  @NotNull
  public PsiCodeFragment createExpressionFragment(@NotNull Project project,
                                                  @NotNull Language language,
                                                  @NotNull DbDataSourceElement dataSource,
                                                  @NotNull String text,
                                                  @Nullable String context) {
    return createFragment(project, language, dataSource, "expression.sql", text, context);
  }

  @NotNull
  private static PsiCodeFragment createFragment(@NotNull Project project,
                                                @NotNull Language language,
                                                @NotNull DbDataSourceElement dataSource,
                                                @NotNull String name,
                                                @NotNull String text,
                                                @Nullable String context) {
    PsiCodeFragment fragment = SqlCodeFragmentImpl.create(project, language, name, text, context);
    fragment.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, dataSource);
    return fragment;
  }

  /**
   * A script whose statements are the top-level statements of the SQL file (of the document, once
   * committed), each without the blanks around it.
   */
  private static class SqlScriptModel extends ScriptModelBase {
    private final SqlFile myFile;

    SqlScriptModel(@NotNull SqlFile file) {
      super(DatabaseSettings.getSettings().getTextMode());
      myFile = file;
    }

    @Nullable
    @Override
    public PsiFile getFile() {
      return myFile;
    }

    @Override
    protected TextRange[] reparseStatements(Document document) {
      final String text = document.getText();
      PsiDocumentManager manager = PsiDocumentManager.getInstance(myFile.getProject());
      PsiFile parsed = manager.getPsiFile(document);
      if (!(parsed instanceof SqlFile)) parsed = myFile;
      manager.commitDocument(document);
      final List<TextRange> ranges = new ArrayList<TextRange>();
      SqlUtil.processTopLevelElements((SqlFile)parsed, new Processor<SqlElement>() {
        public boolean process(SqlElement element) {
          TextRange range = element.getTextRange();
          int start = range.getStartOffset();
          int end = Math.min(range.getEndOffset(), text.length());
          while (start < end && Character.isWhitespace(text.charAt(start))) start++;
          while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
          if (start < end) ranges.add(new TextRange(start, end));
          return true;
        }
      });
      return ranges.toArray(new TextRange[ranges.size()]);
    }
  }
}

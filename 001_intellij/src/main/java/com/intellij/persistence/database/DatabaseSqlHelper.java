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
import com.intellij.psi.tree.IElementType;
import com.intellij.sql.lexer.SqlLexer;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlLanguage;
import com.intellij.sql.psi.SqlTokenTypes;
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
   * The script model of an SQL file, whose statements are the file's top-level statements (read at
   * once from its document; documentChanged reads them again); null for other files. A batch (a
   * whole file run at once) is split the same way.
   */
  @Nullable
  public ScriptModel createScriptModel(@NotNull PsiFile file, boolean batchMode) {
    if (!(file instanceof SqlFile)) return null;
    SqlScriptModel model = new SqlScriptModel((SqlFile)file);
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    if (document != null) model.documentChanged(document);
    return model;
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

    /**
     * The parameters of SQL: "?" (or "?1") and ":name", outside strings, quoted names and comments;
     * the "::" of a cast is none. With the parameter patterns set to apply to SQL too, their matches.
     */
    @Override
    protected TextRange[] reparseParameters() {
      if (mySettings.useParameterPatternsInSql) return super.reparseParameters();
      String text = getScriptText();
      List<TextRange> ranges = new ArrayList<TextRange>();
      SqlLexer lexer = new SqlLexer();
      lexer.start(text, 0, text.length(), 0);
      int next = 0;
      for (; lexer.getTokenType() != null; lexer.advance()) {
        IElementType type = lexer.getTokenType();
        if (SqlTokenTypes.COMMENTS.contains(type) || type == SqlTokenTypes.STRING || type == SqlTokenTypes.QUOTED_IDENTIFIER) continue;
        for (int i = Math.max(next, lexer.getTokenStart()); i < lexer.getTokenEnd(); i++) {
          char c = text.charAt(i);
          int end = i + 1;
          if (c == '?') {
            while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
          }
          else if (c == ':' && (i == 0 || text.charAt(i - 1) != ':') && end < text.length() &&
                   (Character.isLetter(text.charAt(end)) || text.charAt(end) == '_')) {
            while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) end++;
          }
          else {
            continue;
          }
          ranges.add(new TextRange(i, end));
          next = end;
          i = end - 1;
        }
      }
      return ranges.toArray(new TextRange[ranges.size()]);
    }
  }
}

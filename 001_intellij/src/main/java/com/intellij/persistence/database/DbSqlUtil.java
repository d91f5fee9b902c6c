/*
 * Links PSI elements, database dialects and SQL language dialects, renders SQL as styled markup,
 * and picks the data sources that suit a SQL file. The DbElement overload of getSqlDialect goes
 * through the element's database dialect. It then finds the SQL dialect with the same display
 * name. If none matches, it falls back to the generic SQL dialect and then to plain text.
 * getAppropriateDataSources uses the PSI-element overload and isGeneric to decide whether the
 * project's data sources need filtering at all.
 */
package com.intellij.persistence.database;

import com.intellij.lang.Language;
import com.intellij.lang.StdLanguages;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.DummyHolder;
import com.intellij.psi.tree.IElementType;
import com.intellij.sql.database.SqlDataSource;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbSqlUtil {
  @Nullable
  public static SqlLanguageDialect getSqlDialect(@Nullable PsiElement element) {
    // The dialect comes from the containing file. An SqlFile reports its SQL language, and a
    // DummyHolder counts only if its own language is an SQL dialect. Any other file, or a null
    // element, gives null.
    if (element == null) return null;
    PsiFile file = element.getContainingFile();
    if (file instanceof SqlFile) {
      return ((SqlFile)file).getSqlLanguage();
    }
    else if (file instanceof DummyHolder) {
      Language language = file.getLanguage();
      return language instanceof SqlLanguageDialect ? (SqlLanguageDialect)language : null;
    }
    else {
      return null;
    }
  }

  @NotNull
  public static String sql2Html(@NotNull Project project, @NotNull Language dialect, @NotNull CharSequence sql) {
    DdlBuilder.Colored builder = new DdlBuilder.Colored();
    // A language that is not an SQL dialect still gets a builder, set up with the generic database
    // dialect.
    builder.withDialect(dialect instanceof SqlLanguageDialect ? ((SqlLanguageDialect)dialect).getDatabaseDialect() : GenericDialect.INSTANCE);
    SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(dialect, project, null);
    Lexer lexer = highlighter.getHighlightingLexer();
    lexer.start(sql);

    // Walks every token of the highlighting lexer. Token text is always written, but only the
    // first highlight key of a token is applied as a style.
    while (lexer.getTokenType() != null) {
      boolean pushed = false;
      IElementType type = lexer.getTokenType();
      if (type != null) {
        TextAttributesKey[] highlights = highlighter.getTokenHighlights(type);
        if (highlights.length > 0) {
          pushed = true;
          TextAttributesKey highlight = highlights[0];
          builder.pushStyle(highlight);
        }
      }
      builder.plain(lexer.getTokenText());
      lexer.advance();
      // Pops only when this token pushed a style, so pushes and pops stay paired and styles do not
      // leak into later tokens.
      if (pushed) builder.popStyle();
    }

    return builder.getStatement();
  }

  @NotNull
  public static Language getSqlDialect(@NotNull DbElement element) {
    return getSqlDialect(DbImplUtil.getDatabaseDialect(element));
  }

  @NotNull
  public static Language getSqlDialect(@NotNull DatabaseDialect dialect) {
    DatabaseSqlHelper sqlHelper = DatabaseSqlHelper.getSqlHelper();
    // Without a SQL helper no SQL dialects can be listed, so plain text is the result.
    if (sqlHelper == null) return StdLanguages.TEXT;

    Language genericSql = null;
    // The first dialect whose display name equals the database dialect's wins at once. A generic
    // dialect seen along the way is kept as the fallback, the last one if there are several. If no
    // name matches, GenericSQL is returned, or TEXT when that is absent too.
    for (Language sqlDialect : sqlHelper.getSqlLanguage().getDialects()) {
      if (Comparing.equal(sqlDialect.getDisplayName(), dialect.getDisplayName())) {
        return sqlDialect;
      }
      else if (isGeneric(sqlDialect)) {
        genericSql = sqlDialect;
      }
    }

    return ObjectUtils.notNull(genericSql, StdLanguages.TEXT);
  }

  private static boolean isGeneric(@NotNull Language sqlDialect) {
    // The generic dialect is recognised by its language ID, not by its display name.
    return "GenericSQL".equals(sqlDialect.getID());
  }

  /**
   * A file with no SQL dialect, or with the generic one, gets every data source. Otherwise it
   * keeps those whose dialect equals the file's, or whose SqlDataSource delegate lists this file.
   * An empty filter result falls back to all data sources, so the list is empty only when the
   * project has none.
   */
  public static List<DbDataSourceElement> getAppropriateDataSources(@NotNull final PsiFile sqlFile) {
    final SqlLanguageDialect sqlDialect = getSqlDialect(sqlFile);

    DbPsiFacade dbPsiFacade = DbPsiFacade.getInstance(sqlFile.getProject());
    final List<DbDataSourceElement> allDataSources = dbPsiFacade.getDataSources();
    if (sqlDialect == null || isGeneric(sqlDialect)) {
      return allDataSources;
    }
    List<DbDataSourceElement> dataSources = ContainerUtil.findAll(allDataSources, new Condition<DbDataSourceElement>() {
      public boolean value(DbDataSourceElement dbDataSourceElement) {
        if (getSqlDialect(dbDataSourceElement).equals(sqlDialect)) return true;

        Object delegate = dbDataSourceElement.getDelegate();
        if (!(delegate instanceof SqlDataSource)) return false;
        SqlDataSource dataSource = (SqlDataSource)delegate;
        return dataSource.getFiles().contains(sqlFile.getVirtualFile());
      }
    });
    return dataSources.isEmpty() ? allDataSources : dataSources;
  }
}

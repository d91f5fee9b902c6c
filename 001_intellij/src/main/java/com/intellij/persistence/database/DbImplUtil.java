/*
 * Static helpers for the database tooling. They build SELECT queries and WHERE filters through
 * DdlBuilder, with row limits and LIKE escaping that depend on the dialect. They load object
 * definitions and sample rows over a ConnectionProvider and append them as SQL or HTML text to a
 * StringBuilder the caller supplies. They also resolve the dialect or data source for an element
 * or file, and store string attributes on virtual files. Most definition loaders follow the same
 * sequence: resolve the dialect, check its support flag, acquire the provider, fetch through the
 * dialect or concatStringResults, then release in a finally block. The LIKE builders and escapeSql
 * share ESCAPE_CHAR, so a literal escaped by one matches the ESCAPE clause written by the other.
 */
package com.intellij.persistence.database;

import com.intellij.execution.rmi.RemoteUtil;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.lang.Language;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.persistence.DatabaseDataKeys;
import com.intellij.persistence.database.access.ConnectionProvider;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DatabaseDialects;
import com.intellij.persistence.database.dialects.Db2Dialect;
import com.intellij.persistence.database.dialects.DerbyDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.dialects.H2Dialect;
import com.intellij.persistence.database.dialects.HsqldbDialect;
import com.intellij.persistence.database.dialects.MysqlDialect;
import com.intellij.persistence.database.dialects.OracleDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.dialects.SqliteDialect;
import com.intellij.persistence.database.dialects.SybaseDialect;
import com.intellij.persistence.database.dialects.TsqlDialect;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbDataSourceElementImpl;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbModuleElement;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.persistence.database.view.DatabaseDialogsHelper;
import com.intellij.persistence.jdbc.LobInfo;
import com.intellij.persistence.jdbc.RemoteResultSet;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.extract.HtmlValuesExtractor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbImplUtil {

  /**
   * Escape character used both when rewriting LIKE patterns in escapeSql and in every ESCAPE
   * clause the WHERE builders emit.
   */
  private static char ESCAPE_CHAR = '#';

  private DbImplUtil() {
  }

  /**
   * Loose equality for cell values: a number matches another number of a different boxed type, and
   * a string matches a complete CLOB snapshot.
   */
  public static boolean valuesEqual(Object v1, Object v2) {
    if (Comparing.equal(v1, v2)) return true;
    // Both the long and double views must agree. For example, Integer 5 and Long 5 match (5 == 5
    // and 5.0 == 5.0), but 5 and 5.5 do not, because their long values are equal while their
    // doubles differ.
    if (v1 instanceof Number && v2 instanceof Number) {
      return ((Number)v1).longValue() == ((Number)v2).longValue() && ((Number)v1).doubleValue() == ((Number)v2).doubleValue();
    }
    // Only this order of arguments is handled, with the String first and the ClobInfo second, and
    // a truncated CLOB never counts as equal.
    return v1 instanceof String && v2 instanceof LobInfo.ClobInfo && !((LobInfo.ClobInfo)v2).truncated && v1.equals(((LobInfo.ClobInfo)v2).data);
  }

  @Nullable
  public static DbDataSourceElement getForcedDataSource(PsiFile psiFile) {
    // A file with no virtual file falls through every instanceof test to the user-data lookup.
    VirtualFile vFile = psiFile.getVirtualFile();
    DbDataSourceElement ds;
    if (vFile instanceof VirtualFileWindow) {
      // Injected fragments have no data source of their own, so the search restarts from the host
      // file that contains them.
      ds = getForcedDataSource(InjectedLanguageManager.getInstance(psiFile.getProject()).getTopLevelFile(psiFile));
    }
    else if (vFile instanceof DatabaseElementVirtualFileImpl) {
      ds = ((DatabaseElementVirtualFileImpl)vFile).findDataSource();
    }
    else if (vFile instanceof DatabaseElementVirtualFileImpl.Console) {
      ds = ((DatabaseElementVirtualFileImpl.Console)vFile).getDataSource();
    }
    else {
      ds = psiFile.getUserData(DatabaseDataKeys.DATA_SOURCE_KEY);
    }
    return ds;
  }


  /**
   * Builder for statements that are sent to the database: references are schema-qualified and
   * identifiers are quoted.
   */
  public static DdlBuilder createBuilderForExec(@NotNull DatabaseDialect dialect) {
    return new DdlBuilder()
      .withDialect(dialect)
      .qualifyReferences(true)
      .quoteIdentifiers(true);
  }

  /**
   * Same as createBuilderForExec but leaves identifiers unquoted, which keeps generated SQL
   * readable when shown to the user.
   */
  public static DdlBuilder createBuilderForUIExec(@NotNull DatabaseDialect dialect) {
    return createBuilderForExec(dialect).quoteIdentifiers(false);
  }

  public static DdlBuilder createSelectAllQuery(DatabaseTableInfo databaseTable, DatabaseDialect dialect) {
    // A row count of -1 means no row limit is added.
    return createSelectAllQuery(databaseTable, dialect, -1);
  }

  public static DdlBuilder createSelectAllQuery(DatabaseTableInfo databaseTable, DatabaseDialect dialect, int rowCount) {
    return createSelectAllQuery(databaseTable, dialect, rowCount, Collections.<String>emptyList(), Collections.emptyList());
  }

  /**
   * columnNames and values are parallel lists: the value at index i filters the column at index i,
   * and an empty column list means no WHERE clause. Only the dialects tested below get a row
   * limit; for any other dialect the query is unbounded. For example, Oracle with rowCount 10 and
   * column id = 5 gives roughly "SELECT t.* FROM tbl t WHERE t.id = 5 AND ROWNUM <= 10".
   */
  public static DdlBuilder createSelectAllQuery(DatabaseTableInfo databaseTable,
                                                DatabaseDialect dialect,
                                                int rowCount,
                                                List<String> columnNames,
                                                List<?> values) {
    DdlBuilder builder = createBuilderForUIExec(dialect);
    String rowCountStr = String.valueOf(rowCount);

    builder.keyword("SELECT").space();
    // Sybase and T-SQL put the limit right after SELECT, so it must be written before the column
    // list.
    if (rowCount != -1 && (dialect == SybaseDialect.INSTANCE || dialect == TsqlDialect.INSTANCE)) {
      builder.keyword("TOP").space().literal(rowCountStr).space();
    }

    String tableAlias = "t";
    builder.alias(tableAlias).symbol(".").symbol("*");
    builder.space().keyword("FROM").space().qualifiedRef(databaseTable).space().alias(tableAlias);

    if (!columnNames.isEmpty()) {
      builder.space().keyword("WHERE").space();
      composeWhereCondition(builder, columnNames, values, tableAlias, dialect);
    }

    if (rowCount != -1) {
      // Oracle has no LIMIT clause, so ROWNUM is added as an extra condition, joined by WHERE or
      // AND depending on whether filters were already written.
      if (dialect == OracleDialect.INSTANCE) {
        if (columnNames.isEmpty()) {
          builder.space().keyword("WHERE").space();
        }
        else {
          builder.space().keyword("AND").space();
        }
        builder.keyword("ROWNUM").space().symbol("<=").space().literal(String.valueOf(rowCount));
      }
      else if (dialect == MysqlDialect.INSTANCE ||
                 dialect == PostgresqlDialect.INSTANCE ||
                 dialect == SqliteDialect.INSTANCE ||
                 dialect == HsqldbDialect.INSTANCE) {
        builder.space().keyword("LIMIT").space().literal(rowCountStr);
      }
      else if (dialect == Db2Dialect.INSTANCE || dialect == DerbyDialect.INSTANCE) {
        builder.space().keywords("FETCH", "FIRST").space().literal(rowCountStr).space().keywords("ROWS", "ONLY");
      }
    }
    return builder;
  }

  /**
   * Requires a result set that RemoteUtil can cast to RemoteResultSet; the assertion fails
   * otherwise. Up to maxRows rows are fetched through the extractor and then rendered as header,
   * values and footer.
   */
  public static StringBuilder resultSetToString(ResultSet rs, int maxRows, DatabaseDialect dialect,
                                               TabularDataHandler.ValuesExtractor valuesExtractor,
                                               StringBuilder sb) throws Exception {
    TabularDataHandler.Column[] cols = JdbcEngine.getColumnDescriptors(rs, dialect);
    final RemoteResultSet remoteResultSet = ObjectUtils.assertNotNull(RemoteUtil.castToRemote(rs, RemoteResultSet.class));
    final List<Object[]> data =
      RemoteUtil.handleRemoteResult(
        remoteResultSet.getObjects(maxRows, dialect.getClass().getSimpleName()),
        List.class,
        valuesExtractor
      );
    List<TabularDataHandler.Row> rows = new ArrayList<TabularDataHandler.Row>(data.size());
    // With no rows, sb comes back unchanged, with no header or footer.
    if (data.isEmpty()) return sb;
    for (int i = 0; i < data.size(); i++) {
      // Rows are numbered from 1.
      rows.add(new TabularDataHandler.Row(i + 1, data.get(i)));
    }
    valuesExtractor.appendHeader(sb, cols, false, true, dialect);
    valuesExtractor.extractValues(sb, cols, rows, dialect);
    valuesExtractor.appendFooter(sb);
    return sb;
  }

  public static boolean canConnectTo(@Nullable DbElement dbElement) {
    // A null element, or a data source that does not delegate to a LocalDataSource, cannot be
    // connected to.
    Object ds = dbElement == null ? null : dbElement.getDataSource().getDelegate();
    return ds instanceof LocalDataSource && canConnectTo((LocalDataSource)ds);
  }

  /**
   * A data source is usable when it has a non-blank URL and some way to load its driver: a
   * downloaded driver, a driver class under sun.jdbc.odbc, or a named driver class plus at least
   * one classpath entry.
   */
  public static boolean canConnectTo(LocalDataSource ds) {
    if (StringUtil.isEmptyOrSpaces(ds.getUrl())) return false;
    final DatabaseDriver databaseDriver = ds.getDatabaseDriver();
    if (databaseDriver != null && databaseDriver.isDownloaded()) return true;
    final String driverClass = ds.getDriverClass();
    if (StringUtil.isEmptyOrSpaces(driverClass)) {
      return false;
    }
    if (driverClass.startsWith("sun.jdbc.odbc.")) return true;
    return !ds.getClasspathElements().isEmpty();
  }

  public static boolean canConnectToAndModify(@Nullable DbElement dbElement) {
    return dbElement != null && dbElement.isWritable() && canConnectTo(dbElement);
  }

  @Nullable
  public static Connection getConnection(DbElement dbElement) throws Exception {
    final Object ds = dbElement.getDataSource().getDelegate();
    return ds instanceof LocalDataSource ? ((LocalDataSource)ds).getConnection(dbElement.getProject()) : null;
  }

  /**
   * Errors are not thrown: any exception, including one from building the query, is written into
   * sb as an HTML message. Release sits in the finally block, so it runs on every exit.
   */
  public static void tryLoadFirstNRows(ConnectionProvider provider, DbTableElement table, StringBuilder sb, int nRows) {
    try {
      if (!provider.acquire()) return;
      final Connection connection = provider.getConnection();
      // The query uses the table's own dialect so the row limit is written in the syntax that
      // database accepts.
      final String query = createSelectAllQuery(table, getTableDialect(table), nRows).getStatement();
      tryLoadFirstNRows(connection, query, sb, nRows);
    }
    catch (Exception e) {
      exceptionToHtml(e, "Unable to load table data", sb);
    }
    finally {
      provider.release();
    }
  }

  /**
   * Runs q and appends up to nRows rows to sb as an HTML table; a null connection appends nothing.
   * The statement is closed in the finally block, and under JDBC that also closes its result set.
   */
  public static void tryLoadFirstNRows(Connection connection, String q, StringBuilder sb, int nRows) {
    if (connection == null) return;
    Statement statement = null;
    try {
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(q);
      final HtmlValuesExtractor valuesExtractor = new HtmlValuesExtractor(new ExternalObjectConverter()) {
        @Override
        @NotNull
        public String getValueLiteral(@NotNull TabularDataHandler.Row row, @NotNull TabularDataHandler.Column column,
                                      @NotNull DatabaseDialect dialect, boolean forEditor) {
          String original = super.getValueLiteral(row, column, dialect, forEditor);
          // long values are cut to 50 characters
          return original.length() < 50 ? original : original.substring(0, 50) + "...";
        }
      };
      valuesExtractor.setDisplayMode(true);
      valuesExtractor.setIncludeColumnNames(true);
      // Rendering uses GenericDialect whatever dialect the table has.
      resultSetToString(rs, nRows, GenericDialect.INSTANCE, valuesExtractor, sb);
    }
    catch (Exception e) {
      exceptionToHtml(e, "Unable to load table data", sb);
    }
    finally {
      SQLUtil.closeStatementSafe(statement);
    }
  }

  /**
   * Appends the message, ":<br>", and the exception's toString wrapped in code tags; returns sb
   * for chaining.
   */
  public static StringBuilder exceptionToHtml(Exception e, String message, StringBuilder sb) {
    sb.append(message).append(":<br>");
    sb.append("<code>").append(e).append("</code><br>");
    return sb;
  }

  /**
   * Unlike tryLoadFirstNRows, errors from the query propagate to the caller. The fetched text is
   * adjusted per dialect so it can be run again as DDL.
   */
  public static void tryLoadViewDefinition(ConnectionProvider provider, @NotNull DbTableElement view, StringBuilder sb) throws Exception {
    DatabaseDialect dialect = getDatabaseDialect(view);
    if (!dialect.supportsViewDefinition()) return;
    try {
      if (!provider.acquire()) return;
      String q = dialect.sqlViewDefinition(view);
      // len marks where the fetched text starts, so the later edits touch only what this call
      // appended.
      int len = sb.length();
      concatStringResults(provider.getConnection(), q, sb);
      int length = sb.length();
      // If the query returned no text, sb is left exactly as it was.
      if (length > len) {
        if (dialect == MysqlDialect.INSTANCE || dialect == PostgresqlDialect.INSTANCE) {
          DdlBuilder b = DatabaseDialogsHelper.createDdlBuilder(view, false);
          // For MySQL and PostgreSQL the fetched text is passed to sqlCreateView, and the
          // resulting statement replaces it in sb.
          String viewDef = sb.substring(len);
          String stmt = dialect.sqlCreateView(b, view, viewDef, "").getStatement();
          sb.setLength(len);
          sb.append(stmt);
        }
        else if (dialect == SybaseDialect.INSTANCE || dialect == TsqlDialect.INSTANCE || dialect == DerbyDialect.INSTANCE) {
          DdlBuilder b = DatabaseDialogsHelper.createDdlBuilder(view, false);
          String dropStmt = dialect.sqlDropView(b, view, true).getStatement();
          // For Sybase, T-SQL and Derby a DROP VIEW statement is put in front of the fetched text.
          sb.insert(len, dropStmt + ";\n");
        }
        else if (dialect == H2Dialect.INSTANCE) {
          // For H2 this assumes the fetched text begins with "CREATE ". For example, "CREATE VIEW
          // V AS ..." becomes "CREATE OR REPLACE VIEW V AS ...".
          sb.insert(len + "CREATE ".length(), "OR REPLACE ");
        }
      }
    }
    finally {
      provider.release();
    }
  }

  /**
   * The dialect's own loader is tried first. If it returns nothing, or throws while a SQL fallback
   * exists, the definition is fetched with sqlProcedureDefinition instead. The result is trimmed
   * and always ends with a semicolon.
   */
  public static void tryLoadProcedureDefinition(ConnectionProvider provider, @NotNull DbProcedureElement proc, StringBuilder sb) throws Exception {
    DatabaseDialect dialect = getDatabaseDialect(proc);
    try {
      if (!provider.acquire()) return;
      try {
        String s = dialect.tryToLoadProcedureDefinition(proc, provider.getConnection());
        if (StringUtil.isNotEmpty(s)) {
          sb.append(s);
          return;
        }
      }
      catch (Exception e) {
        // An error from the dialect's loader is rethrown only when there is no fallback query to
        // try.
        if (!dialect.supportsProcedureDefinition()) throw e;
      }

      if (!dialect.supportsProcedureDefinition()) return;
      // For T-SQL the text is kept raw, with no trimming and no added spaces or newlines, so the
      // original line structure of the source survives.
      final boolean skipTrim = dialect instanceof TsqlDialect;
      StringBuilder definition = concatStringResults(provider.getConnection(), dialect.sqlProcedureDefinition(proc), 0, skipTrim, new StringBuilder());
      if (!StringUtil.isEmptyOrSpaces(definition.toString())) {
        DdlBuilder b = DatabaseDialogsHelper.createDdlBuilder(proc, false);
        if (dialect instanceof OracleDialect) {
          // For Oracle, "create or replace" is placed before the fetched text.
          definition.insert(0, b.keywords("create", "or", "replace").space().getStatement());
        }
        else if (dialect instanceof Db2Dialect) {
          // For DB2, a drop statement terminated by ";" is placed first, so the script replaces
          // the existing procedure.
          definition.insert(0, dialect.sqlDropProcedure(b, proc).getStatement() + ";\n");
        }
        else if (dialect instanceof SybaseDialect) {
          final DdlBuilder builder = b.keyword("drop").space();
          // Sybase text may define a function or a procedure, so the DROP statement uses the
          // object kind named at the start of the text.
          if (StringUtil.startsWithIgnoreCase(definition.toString(), "create function")) {
            builder.keyword("function");
          }
          else {
            builder.keyword("procedure");
          }
          builder.space();
          dialect.qualifiedIdentifier(b, proc.getName(), proc);
          builder.symbol(";").newLine();
          definition.insert(0, builder.getStatement());
        }
        // The text is trimmed before the semicolon check, so trailing whitespace does not stop an
        // existing ";" from being seen.
        String s = definition.toString().trim();
        sb.append(s);
        if (!s.endsWith(";")) sb.append(";");
      }
    }
    finally {
      provider.release();
    }
  }

  /**
   * True for views and for any table type that TableType.isTableExt accepts.
   */
  public static boolean isDataTable(@NotNull DatabaseTableInfo table) {
    TableType tableType = table.getTableType();
    return TableType.isView(tableType) || TableType.isTableExt(tableType);
  }

  @NotNull
  public static DatabaseDialect getDatabaseDialect(@NotNull DbElement dbElement) {
    DbDataSourceElement ds = dbElement.getDataSource();
    return ds instanceof DbDataSourceElementImpl ? ((DbDataSourceElementImpl)ds).getDatabaseDialect() : GenericDialect.INSTANCE;
  }

  @NotNull
  public static DatabaseDialect getTableDialect(@Nullable DatabaseTableInfo tableInfo) {
    if (tableInfo instanceof DbElement) return getDatabaseDialect((DbElement)tableInfo);
    DataSourceInfo dataSource = tableInfo == null ? null : tableInfo.getDataSource();
    final DatabaseDialect dialect = dataSource instanceof DatabaseConnectionInfo ? guessDatabaseDialect((DatabaseConnectionInfo)dataSource) : null;
    return ObjectUtils.notNull(dialect, GenericDialect.INSTANCE);
  }

  @Nullable
  public static DatabaseDialect guessDatabaseDialect(@NotNull DatabaseConnectionInfo dbInfo) {
    String driverClass = dbInfo.getDriverClass();
    String url = dbInfo.getUrl();
    if (StringUtil.isNotEmpty(driverClass)) {
      for (DatabaseDialect dialect : DatabaseDialects.getSupportedDialects()) {
        // The key is the display name with spaces removed and lower-cased. For example, a display
        // name "My SQL" would give "mysql", which matches any driver class containing that text,
        // ignoring case.
        String id = dialect.getDisplayName().replace(" ", "").toLowerCase();
        if (StringUtil.containsIgnoreCase(driverClass, id)) {
          return dialect;
        }
        boolean checkMssql = Comparing.equal(id, "sqlserver", false);
        if (checkMssql && StringUtil.containsIgnoreCase(driverClass, "sqlserver")) {
          return dialect;
        }
        // jTDS driver classes serve both Sybase and SQL Server, so only for them does the URL
        // decide. A URL containing "sybase" picks the Sybase dialect, one containing "sqlserver"
        // picks SQL Server, and an empty URL defaults to SQL Server.
        if (!StringUtil.containsIgnoreCase(driverClass, "jtds")) continue;
        boolean checkSybase = !checkMssql && Comparing.equal(id, "sybase", false);
        if (StringUtil.isNotEmpty(url)) {
          if ((checkSybase && StringUtil.containsIgnoreCase(url, "sybase")) ||
              (checkMssql && StringUtil.containsIgnoreCase(url, "sqlserver"))) {
            return dialect;
          }
        }
        else if (checkMssql) {
          return dialect;
        }
      }
    }
    return null;
  }


  /**
   * Fetches the package specification and then the body with two separate queries. Each non-blank
   * part gets "CREATE OR REPLACE " in front, and a newline separates them in sb.
   */
  public static void tryLoadPackageDefinition(ConnectionProvider provider, DbModuleElement pack, StringBuilder sb) throws Exception {
    DatabaseDialect dialect = getDatabaseDialect(pack);
    if (!dialect.supportsPackageDefinition()) return;
    final String createOrReplace = "CREATE OR REPLACE ";
    try {
      if (!provider.acquire()) return;
      StringBuilder packStr = concatStringResults(provider.getConnection(), dialect.sqlPackageDefinition(pack), new StringBuilder());
      if (!StringUtil.isEmptyOrSpaces(packStr.toString())) packStr.insert(0, createOrReplace);
      sb.append(packStr).append("\n");
      StringBuilder packBodyStr = concatStringResults(provider.getConnection(), dialect.sqlPackageBodyDefinition(pack), new StringBuilder());
      if (!StringUtil.isEmptyOrSpaces(packBodyStr.toString())) packBodyStr.insert(0, createOrReplace);
      sb.append(packBodyStr);
    }
    finally {
      provider.release();
    }
  }

  /**
   * The DROP statement is built before the fetch, and the fetched definition is appended after it.
   * The whole script reaches sb only after a successful acquire; if that happens but the fetch
   * returns nothing, sb still receives the DROP statement.
   */
  public static void tryLoadSequenceDefinition(ConnectionProvider provider, DbTableElement sequence, StringBuilder sb) throws Exception {
    DatabaseDialect dialect = getDatabaseDialect(sequence);
    if (!dialect.supportsSequenceDefinition()) return;
    StringBuilder insertBefore = new StringBuilder();
    String dropSequenceCmd = dialect.sqlDropSequence(DatabaseDialogsHelper.createDdlBuilder(sequence, false), sequence, false).getStatement() + ";\n";
    insertBefore.append(dropSequenceCmd);
    try {
      if (!provider.acquire()) return;
      concatStringResults(provider.getConnection(), dialect.sqlSequenceDefinition(sequence), insertBefore);
      sb.append(insertBefore);
    }
    finally {
      provider.release();
    }

  }

  public static void tryLoadTableDefinition(ConnectionProvider provider, DbTableElement table, StringBuilder sb) throws Exception {
    DatabaseDialect dialect = getDatabaseDialect(table);
    if (!dialect.supportsTableDefinition()) return;
    try {
      if (!provider.acquire()) return;
      String tableStr = dialect.tryToLoadTableDefinition(table, provider.getConnection());
      // Blank results are dropped, so sb changes only when a real definition was loaded.
      if (!StringUtil.isEmptyOrSpaces(tableStr)) {
        sb.append(tableStr);
      }
    }
    finally {
      provider.release();
    }
  }

  /**
   * Returns an empty map when the dialect has no table-info support or the provider cannot be
   * acquired; otherwise the dialect's map is returned as is.
   */
  public static Map<String, Object> tryLoadTableInfo(ConnectionProvider provider, DbTableElement table) throws Exception {
    DatabaseDialect dialect = getDatabaseDialect(table);
    if (!dialect.supportsTableInfo()) {
      return Collections.emptyMap();
    }
    try {
      if (!provider.acquire()) return Collections.emptyMap();
      return dialect.tryToLoadTableInfo(table, provider.getConnection());
    }
    finally {
      provider.release();
    }
  }

  public static void tryLoadSynonymDefinition(ConnectionProvider provider, DbTableElement synonym, StringBuilder sb) throws Exception {
    DatabaseDialect dialect = getDatabaseDialect(synonym);
    // Support is checked with the table-definition flag. Only an empty result is skipped, so
    // whitespace-only text would still be appended.
    if (!dialect.supportsTableDefinition()) return;
    try {
      if (!provider.acquire()) return;
      String synStr = dialect.tryToLoadSynonymDefinition(synonym, provider.getConnection());
      if (!StringUtil.isEmpty(synStr)) {
        sb.append(synStr);
      }
    }
    finally {
      provider.release();
    }

  }

  /**
   * Reads the given column, or all columns when column is 0 or less, and returns the text trimmed.
   */
  public static String concatStringResults(Connection connection, String query, int column) throws SQLException {
    return concatStringResults(connection, query, column, new StringBuilder()).toString().trim();
  }

  public static StringBuilder concatStringResults(Connection connection, String query, StringBuilder sb) throws SQLException {
    return concatStringResults(connection, query, 0, sb);
  }

  public static StringBuilder concatStringResults(Connection connection, String query, int column, StringBuilder sb) throws SQLException {
    return concatStringResults(connection, query, column, false, sb);
  }

  /**
   * Appends the string and CLOB values of the query result to sb; the values are trimmed unless skipTrim is set.
   */

  public static StringBuilder concatStringResults(Connection connection, String query, int column, boolean skipTrim, StringBuilder sb) throws SQLException {
    // The statement is created before the try, so if executeQuery fails the finally block still
    // closes it.
    Statement statement = connection.createStatement();
    ResultSet rs = null;
    try {
      rs = statement.executeQuery(query);
      int columnCount = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        for (int i = column > 0 ? column : 1; i <= (column > 0 ? column : columnCount); i++) {
          Object o = rs.getObject(i);
          CharSequence s;
          if (o instanceof CharSequence) {
            s = (CharSequence)o;
          }
          else if (o instanceof Clob) {
            Clob clob = (Clob)o;
            // hope will not be too long, or else need some reasonable threshold:
            s = clob.getSubString(1, (int)clob.length());
          }
          else {
            continue;
          }
          if (skipTrim) {
            sb.append(s);
          }
          else {
            sb.append(StringUtil.trimLeading(StringUtil.trimTrailing(s.toString()))).append(" ");
          }

        }
        if (!skipTrim) {
          sb.append("\n");
        }
      }
    }
    finally {
      SQLUtil.closeResultSetSafe(rs);
      SQLUtil.closeStatementSafe(statement);
    }
    return sb;
  }

  /**
   * Only the first row is read; no row gives an empty map. columns holds pairs (source key, result
   * key): with "TEXT", "definition" the value stored under TEXT is returned under definition. A
   * pair whose value is null is left out.
   */
  public static Map<String,Object> resultRowAsMap(Connection connection, String query, String... columns) throws SQLException {
    Map<String,Object> result = Collections.emptyMap();
    Statement statement = connection.createStatement();
    ResultSet rs = null;
    try {
      rs = statement.executeQuery(query);
      if (rs.next()) {
        result = SQLUtil.resultSetRowToMapSafe(rs);
        if (columns.length > 0 && !result.isEmpty()) {
          assert columns.length % 2 == 0;
          final Map<String, Object> selected = ContainerUtil.newLinkedHashMap();
          for (int i = 0; i < columns.length; i+=2) {
            final Object value = result.get(columns[i]);
            if (value != null) selected.put(columns[i+1], value);
          }
          result = selected;
        }
      }
    }
    finally {
      SQLUtil.closeResultSetSafe(rs);
      SQLUtil.closeStatementSafe(statement);
    }
    return result;
  }

  /**
   * Literal-value filter: columns and objectKey are parallel, so objectKey needs at least as many
   * entries as columns. The items are joined by AND.
   */
  public static DdlBuilder composeWhereCondition(DdlBuilder builder,
                                                 List<String> columns,
                                                 List<?> objectKey,
                                                 String tableAlias,
                                                 DatabaseDialect dialect) {
    boolean isFirst = true;
    for (int i = 0, columnNamesSize = columns.size(); i < columnNamesSize; i++) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        builder.space().keyword("AND").space();
      }
      composeWhereItem(builder, columns.get(i), objectKey.get(i), tableAlias, dialect);
    }
    return builder;
  }

  /**
   * A null item gives IS NULL. A string gives LIKE with an escaped, quote-doubled literal, except
   * on SQLite, which compares with =. Any other value gives = followed by its toString, so 42
   * yields "t.id = 42".
   */
  public static DdlBuilder composeWhereItem(DdlBuilder builder, String column, Object item, String tableAlias, DatabaseDialect dialect) {
    if (tableAlias != null) builder.alias(tableAlias).symbol(".");
    builder.identifier(column).space();
    if (item == null) {
      builder.keywords("IS", "NULL");
    }
    else {
      boolean isString = item instanceof String;
      boolean isSqlite = dialect == SqliteDialect.INSTANCE;
      boolean likeLiteral = !isSqlite && isString;
      if (likeLiteral) {
        builder.keyword("LIKE");
      }
      else {
        builder.symbol("=");
      }
      // Escaping happens before single quotes are doubled. On Postgres "50%" becomes "50#%", and
      // the item is written as LIKE '50#%' ESCAPE '#'.
      String literal = isString ? escapeSql((String)item, likeLiteral, dialect) : item.toString();
      builder.space().literal(isString ? "'" + literal.replace("'", "''") + "'" : literal);
      // The ESCAPE clause is added only when the escaped literal contains '#'. escapeSql doubles
      // any '#' already in the value, so such a value also gets the clause.
      if (likeLiteral && (literal.indexOf(ESCAPE_CHAR) > -1)) {
        builder.space().keyword("ESCAPE").space().plain("'" + ESCAPE_CHAR + "'");
      }
    }
    return builder;
  }

  /**
   * Appends column filter conditions for PreparedStatement and adjusts the column list to match the parameters.
   * For example:<br/>
   * <pre>
   *   t.col1 = ? AND t.col2 IS NULL AND
   *   (t.col3 = ? OR (t.col3 IS NULL AND ? IS NULL)) AND
   *   t.col4 LIKE ? ESCAPE '#'
   * </pre>
   * t.col2 is removed from the list and t.col3 is inserted once more after itself.
   */
  public static DdlBuilder composeWhereCondition(@NotNull DdlBuilder builder,
                                                 @NotNull List<TabularDataHandler.Column> columnsList,
                                                 @NotNull Boolean[] isNullableItem,
                                                 @Nullable String tableAlias,
                                                 @NotNull DatabaseDialect dialect) {
    boolean isFirst = true;
    final ListIterator<TabularDataHandler.Column> iterator = columnsList.listIterator();
    while (iterator.hasNext()) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        builder.space().keyword("AND").space();
      }
      final TabularDataHandler.Column column = iterator.next();
      // A column number outside the array means its nullability is unknown, and it is handled like
      // a null entry.
      final Boolean nullability = column.columnNum < isNullableItem.length ? isNullableItem[column.columnNum] : null;

      // An unknown nullability needs a compound condition, so the opening parenthesis is written
      // before the column name.
      if (nullability == null) builder.symbol("(");
      if (isComputedColumn(column)) {
        // Computed columns are written as raw text, with no alias and no identifier quoting.
        builder.plain(column.name);
      }
      else {
        if (tableAlias != null) builder.alias(tableAlias).symbol(".");
        builder.identifier(column.name);
      }
      builder.space();
      if (nullability == Boolean.TRUE) {
        builder.keywords("IS", "NULL");
        // IS NULL consumes no parameter, so the column is removed to keep the list aligned with
        // the "?" markers.
        iterator.remove();
        continue;
      }
      else {
        boolean isSqlite = dialect == SqliteDialect.INSTANCE;
        boolean likeLiteral = !isSqlite && "java.lang.String".equals(column.clazz);
        if (likeLiteral) {
          builder.keyword("LIKE");
        }
        else {
          builder.symbol("=");
        }
        builder.space().symbol("?");
        if (likeLiteral) {
          // The ESCAPE clause is always written, because the parameter value is not known when the
          // SQL is built.
          builder.space().keyword("ESCAPE").space().plain("'" + ESCAPE_CHAR + "'");
        }
      }
      if (nullability == null) {
        // nullability unknown: also match NULL values; the column is added again for the second parameter
        builder.space().keyword("OR").space().symbol("(");
        if (tableAlias != null) builder.alias(tableAlias).symbol(".");
        builder.identifier(column.name)
          .space().keywords("IS", "NULL", "AND").space().symbol("?")
          .space().keywords("IS", "NULL");
        builder.symbol(")");
        builder.symbol(")");
        // ListIterator.add inserts before the next element, so the duplicate is not visited again
        // and now stands for the second "?".
        iterator.add(column);
      }
    }
    return builder;
  }

  /**
   * A null string becomes empty; single quotes are doubled for use inside a SQL string literal.
   */
  public static String escapeStr(String str) {
    return StringUtil.notNullize(str).replace("'", "''");
  }

  /**
   * Only String items with escape set and a non-SQLite dialect are rewritten; anything else is
   * returned unchanged. The cast back to T is valid because this point is reached only for
   * Strings.
   */
  public static <T> T escapeSql(T item, boolean escape, DatabaseDialect dialect) {
    if (!escape) return item;
    if (dialect == SqliteDialect.INSTANCE) return item;
    if (!(item instanceof String)) return item;
    String str = (String)item;

    // The characters to escape are %, _ and the escape character itself, plus backslash on MySQL.
    String spec = dialect == MysqlDialect.INSTANCE ? "%_" + '\\' + ESCAPE_CHAR : "%_" + ESCAPE_CHAR;
    int i = StringUtil.indexOfAny(str, spec);
    // With nothing to escape, the same string object is returned.
    if (i < 0) {
      return item;
    }

    final StringBuilder buffer = new StringBuilder();
    int cur = i;
    int prev = 0;
    do {
      final char c = str.charAt(cur);
      // Each special character gets ESCAPE_CHAR in front of it: "a_b#c" becomes "a#_b##c".
      buffer.append(str, prev, cur).append(ESCAPE_CHAR).append(c);
      prev = cur + 1;
      cur = StringUtil.indexOfAny(str, spec, cur + 1, str.length());
    }
    while (cur >= 0);
    // Copies the tail after the last special character, if there is one.
    if (prev < str.length()) {
      buffer.append(str, prev, str.length());
    }

    //noinspection unchecked
    return (T)buffer.toString();
  }

  private static final String COMPUTED_COLUMN = "COMPUTED_COLUMN";

  public static boolean isComputedColumn(TabularDataHandler.Column c1) {
    // The comparison is by reference, so it recognizes columns whose table field holds this exact
    // constant, as set by makeComputedColumn.
    return COMPUTED_COLUMN == c1.table;
  }

  public static TabularDataHandler.Column makeComputedColumn(TabularDataHandler.Column c) {
    // Keeps the number, name, type, type name and class of c, passes -1 for the two numeric
    // fields, and puts the marker constant in the three string fields, one of which is the table
    // field that isComputedColumn checks.
    return new TabularDataHandler.Column(c.columnNum, c.name, c.type, c.typeName, c.clazz, -1, -1, COMPUTED_COLUMN, COMPUTED_COLUMN, COMPUTED_COLUMN);
  }

  public static boolean isSqlFileType(FileType fileType) {
    // Any language file type whose default extension is "sql" counts.
    return fileType instanceof LanguageFileType && "sql".equals(fileType.getDefaultExtension());
  }

  public static Language getDialect(Project project, LocalDataSource dataSource) {
    // A missing or unknown default dialect id falls back to DbUtil.guessSqlDialect.
    final String defaultDialectId = dataSource.getDefaultDialect();
    Language lang = StringUtil.isEmpty(defaultDialectId) ? null : Language.findLanguageByID(defaultDialectId);
    return lang != null ? lang : DbUtil.guessSqlDialect(project, dataSource);
  }


  /**
   * Skips the write when the stored value already equals the new one. A null value is stored as an
   * empty string, and readVFSAttribute turns that back into null, so null round-trips. Both paths
   * return true, and I/O errors propagate.
   */
  public static boolean writeVFSAttribute(@NotNull VirtualFile fileOrDir, @NotNull FileAttribute attribute, @Nullable String value)
          throws IOException {
    final String oldValue = readVFSAttribute(fileOrDir, attribute);
    if (Comparing.equal(oldValue, value)) return true; // nothing to update
    DataOutputStream oStream = attribute.writeAttribute(fileOrDir);
    oStream.writeUTF(StringUtil.notNullize(value));
    oStream.close();
    return true;
  }

  @Nullable
  public static String readVFSAttribute(VirtualFile fileOrDir, FileAttribute attribute) throws IOException {
    // A null stream means the file has no such attribute, and the method returns null.
    DataInputStream iStream = attribute.readAttribute(fileOrDir);
    if (iStream != null) {
      try {
        return StringUtil.nullize(iStream.readUTF());
      }
      finally {
        iStream.close();
      }
    }
    return null;
  }


}

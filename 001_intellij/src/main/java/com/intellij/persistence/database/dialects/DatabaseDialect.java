package com.intellij.persistence.database.dialects;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.CaseMode;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseParameterInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.ProcedureParameterType;
import com.intellij.persistence.database.psi.DbElementType;
import com.intellij.persistence.database.psi.DbModuleElement;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.run.TabularDataHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the plug-in needs to know about one database's SQL: how it quotes names, what it calls its
 * catalogs and schemas, how it spells types and binary literals, which DDL it supports and the text
 * of that DDL. This class answers as standard SQL does; each database's singleton overrides where
 * the database differs. A form the database lacks throws UnsupportedOperationException with a
 * message that can be shown to the user.
 */
public abstract class DatabaseDialect {
  /**
   * Words that standard SQL and the common databases reserve; such a name must be quoted.
   */
  @NonNls protected static final Set<String> SQL_RESERVED_WORDS = Set.of(
    "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CAST", "CHECK", "COLUMN", "CONSTRAINT",
    "CREATE", "CROSS", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT", "DELETE", "DESC",
    "DISTINCT", "DROP", "ELSE", "END", "EXCEPT", "EXISTS", "FALSE", "FETCH", "FOR", "FOREIGN", "FROM", "FULL", "GRANT",
    "GROUP", "HAVING", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "LIMIT", "NATURAL",
    "NOT", "NULL", "OFFSET", "ON", "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RIGHT", "ROW", "ROWS", "SELECT", "SET",
    "SOME", "TABLE", "THEN", "TO", "TRUE", "UNION", "UNIQUE", "UPDATE", "USER", "USING", "VALUES", "WHEN", "WHERE", "WITH");

  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

  /** The name shown to the user; the SQL language dialect of the same name highlights its SQL. */
  @NotNull
  public abstract String getDisplayName();

  // ---------------------------------------------------------------------------------------------
  // names

  public char openQuote() {
    return '"';
  }

  public char closeQuote() {
    return '"';
  }

  /** How the database folds names written without quotes. */
  @NotNull
  protected CaseMode getPlainIdentifierCase() {
    return CaseMode.UPPER;
  }

  protected boolean isReservedWord(@NotNull String word) {
    return SQL_RESERVED_WORDS.contains(word.toUpperCase(Locale.ENGLISH));
  }

  /** Characters that may stand in a name written without quotes, besides letters and digits. */
  protected boolean isPlainIdentifierChar(char c) {
    return c == '_' || c == '$';
  }

  /**
   * The name as it must be written: in quotes when asked to (force), when it could not be read
   * otherwise (other characters than letters, digits and the plain ones, a leading digit, a
   * reserved word) or, when its case must be kept (caseSensitive), when the database would fold
   * it to another case. A quote character inside the name is doubled. Null stays null.
   */
  @Nullable
  public String quoteIdentifier(@Nullable String name, boolean force, boolean caseSensitive) {
    if (name == null) return null;
    if (!force && !needsQuoting(name, caseSensitive)) return name;
    String close = String.valueOf(closeQuote());
    return openQuote() + name.replace(close, close + close) + close;
  }

  protected boolean needsQuoting(@NotNull String name, boolean caseSensitive) {
    if (name.isEmpty() || Character.isDigit(name.charAt(0))) return true;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && !isPlainIdentifierChar(c)) return true;
    }
    if (isReservedWord(name)) return true;
    if (caseSensitive) {
      CaseMode mode = getPlainIdentifierCase();
      if (mode == CaseMode.UPPER) return !name.equals(name.toUpperCase(Locale.ENGLISH));
      if (mode == CaseMode.LOWER) return !name.equals(name.toLowerCase(Locale.ENGLISH));
    }
    return false;
  }

  /** Writes the name of an element qualified by its schema and catalog (and package), as references are written. */
  @NotNull
  public DdlBuilder qualifiedIdentifier(@NotNull DdlBuilder builder, @NotNull String name, @NotNull DatabaseElementInfo element) {
    String packageName = element instanceof DatabaseProcedureInfo ? ((DatabaseProcedureInfo)element).getPackage() : null;
    return builder.qualifiedRef(name, element.getSchema(), element.getCatalog(), packageName);
  }

  /**
   * What the database calls the elements of a type ("database" for a MySQL catalog), or null when
   * it has no such level.
   */
  @Nullable
  public String getTypeDisplayName(@NotNull DbElementType type) {
    return type.getName();
  }

  // ---------------------------------------------------------------------------------------------
  // types and values

  /** The type to declare a column of a result with, e.g. VARCHAR(20) or DECIMAL(10,2). */
  @NotNull
  public String getTypeName(@NotNull TabularDataHandler.Column column) {
    String name = StringUtil.isEmptyOrSpaces(column.typeName) ? getJdbcTypeName(column.type) : column.typeName.trim();
    if (name.indexOf('(') >= 0) return name;
    switch (column.type) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.BINARY:
      case Types.VARBINARY:
        return column.precision > 0 && column.precision < 65536 ? name + "(" + column.precision + ")" : name;
      case Types.DECIMAL:
      case Types.NUMERIC:
        if (column.precision <= 0) return name;
        return name + "(" + column.precision + (column.scale > 0 ? "," + column.scale : "") + ")";
      default:
        return name;
    }
  }

  /** The standard name of a java.sql.Types type, for columns whose driver gave no type name. */
  @NotNull
  protected String getJdbcTypeName(int jdbcType) {
    switch (jdbcType) {
      case Types.BIT:
      case Types.BOOLEAN: return "BOOLEAN";
      case Types.TINYINT:
      case Types.SMALLINT: return "SMALLINT";
      case Types.INTEGER: return "INTEGER";
      case Types.BIGINT: return "BIGINT";
      case Types.REAL: return "REAL";
      case Types.FLOAT:
      case Types.DOUBLE: return "DOUBLE PRECISION";
      case Types.DECIMAL: return "DECIMAL";
      case Types.NUMERIC: return "NUMERIC";
      case Types.CHAR: return "CHAR";
      case Types.NCHAR: return "NCHAR";
      case Types.NVARCHAR: return "NVARCHAR";
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB: return "CLOB";
      case Types.DATE: return "DATE";
      case Types.TIME: return "TIME";
      case Types.TIMESTAMP: return "TIMESTAMP";
      case Types.BINARY: return "BINARY";
      case Types.VARBINARY: return "VARBINARY";
      case Types.LONGVARBINARY:
      case Types.BLOB: return "BLOB";
      default: return "VARCHAR";
    }
  }

  /** A literal of the binary value, e.g. X'0AFF'. */
  @NotNull
  public String getBinaryLiteralString(@NotNull byte[] bytes) {
    return "X'" + toHex(bytes) + "'";
  }

  @NotNull
  protected static String toHex(@NotNull byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int v = bytes[i] & 0xFF;
      chars[2 * i] = HEX_CHARS[v >> 4];
      chars[2 * i + 1] = HEX_CHARS[v & 0x0F];
    }
    return new String(chars);
  }

  // ---------------------------------------------------------------------------------------------
  // what the database supports

  public boolean supportsEmptyTables() {
    return false;
  }

  public boolean supportsCreateTable() {
    return true;
  }

  public boolean supportsAddColumn() {
    return true;
  }

  public boolean supportsCreateIndex() {
    return true;
  }

  public boolean supportsAddPrimaryKey() {
    return true;
  }

  public boolean supportsDropPrimaryKey() {
    return true;
  }

  public boolean supportsAddForeignKeyConstraint() {
    return true;
  }

  public boolean supportsDropForeignKey() {
    return true;
  }

  public boolean supportsAddUniqueConstraint() {
    return true;
  }

  public boolean supportsDropConstraint() {
    return true;
  }

  public boolean supportsRenameTable() {
    return true;
  }

  public boolean supportsRenameView() {
    return false;
  }

  public boolean supportsRenameColumn() {
    return true;
  }

  public boolean supportsAlterColumnType() {
    return true;
  }

  public boolean supportsAlterColumnNull() {
    return true;
  }

  public boolean supportsAlterColumnDefault() {
    return true;
  }

  public boolean supportsCheckOptionsForViews() {
    return true;
  }

  /** Whether DROP TABLE, VIEW, INDEX and SEQUENCE take CASCADE and RESTRICT. */
  protected boolean supportsCascade() {
    return false;
  }

  /** Whether a foreign key may say MATCH FULL. */
  protected boolean supportsMatchFull() {
    return false;
  }

  /** Whether a column definition may say NULL for a nullable column. */
  protected boolean supportsNullQualifier() {
    return true;
  }

  public boolean supportsTableDefinition() {
    return false;
  }

  public boolean supportsViewDefinition() {
    return false;
  }

  public boolean supportsSequenceDefinition() {
    return false;
  }

  public boolean supportsSynonymDefinition() {
    return false;
  }

  public boolean supportsProcedureDefinition() {
    return false;
  }

  public boolean supportsPackageDefinition() {
    return false;
  }

  public boolean supportsTableInfo() {
    return true;
  }

  protected UnsupportedOperationException unsupported(@NotNull String what) {
    return new UnsupportedOperationException(what + " is not supported by " + getDisplayName());
  }

  // ---------------------------------------------------------------------------------------------
  // DDL and DML text

  @NotNull
  public DdlBuilder sqlCreateTable(@NotNull DdlBuilder builder, @NotNull List<? extends DatabaseTableLongInfo> tables, boolean constraintsAtEnd) {
    if (!supportsCreateTable()) throw unsupported("CREATE TABLE");
    return DialectUtils.getCreateTableSQL(builder, tables, constraintsAtEnd, this);
  }

  @NotNull
  public DdlBuilder sqlDefineColumn(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, boolean isSinglePkColumn) {
    return DialectUtils.getColumnDefinitionSQL(builder, column, isSinglePkColumn);
  }

  /** The FOREIGN KEY ... REFERENCES clause of the key. */
  @NotNull
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull) {
    return DialectUtils.foreignKeyTail(builder, key, null, matchFull && supportsMatchFull(), null, null);
  }

  @NotNull
  public DdlBuilder sqlAddForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull, boolean autoFKIndex) {
    if (!supportsAddForeignKeyConstraint()) throw unsupported("Adding a foreign key");
    return DialectUtils.getAddForeignKeyConstraintSQL(builder, key, matchFull, autoFKIndex, this);
  }

  @NotNull
  public DdlBuilder sqlAddPrimaryKey(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo primaryKey) {
    if (!supportsAddPrimaryKey()) throw unsupported("Adding a primary key");
    return DialectUtils.getAddPrimaryKeySQL(builder, primaryKey, false);
  }

  @NotNull
  public DdlBuilder sqlDropPrimaryKey(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo primaryKey) {
    if (!supportsDropPrimaryKey()) throw unsupported("Dropping a primary key");
    if (StringUtil.isEmpty(primaryKey.getName())) throw unsupported("Dropping a primary key without a name");
    return DialectUtils.getDropPrimaryKeySQL(builder, primaryKey, true, false);
  }

  @NotNull
  public DdlBuilder sqlDropForeignKey(@NotNull DdlBuilder builder, @NotNull String name, @NotNull DatabaseTableInfo table) {
    if (!supportsDropForeignKey()) throw unsupported("Dropping a foreign key");
    return DialectUtils.getDropForeignKeySQL(builder, name, table);
  }

  @NotNull
  public DdlBuilder sqlDropConstraint(@NotNull DdlBuilder builder, @NotNull DatabaseTableLongInfo table, @NotNull String name) {
    if (!supportsDropConstraint()) throw unsupported("Dropping a constraint");
    return DialectUtils.getDropConstraintSQL(builder, table, name);
  }

  @NotNull
  public DdlBuilder sqlAddUniqueConstraint(@NotNull DdlBuilder builder,
                                          @NotNull DatabaseTableInfo table,
                                          @NotNull String name,
                                          @NotNull List<DatabaseColumnInfo> columns) {
    if (!supportsAddUniqueConstraint()) throw unsupported("Adding a unique constraint");
    return DialectUtils.getAddUniqueConstraintSQL(builder, table, name, columns);
  }

  /**
   * CREATE INDEX; the access method, tablespace and WHERE condition are written where the
   * database has them and given.
   */
  @NotNull
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder,
                                   @NotNull DatabaseTableKeyInfo index,
                                   @NotNull String accessMethod,
                                   @NotNull String tablespace,
                                   @NotNull String constraints) {
    if (!supportsCreateIndex()) throw unsupported("CREATE INDEX");
    return DialectUtils.getCreateIndexSQL(builder, index);
  }

  @NotNull
  public DdlBuilder sqlAddColumn(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    if (!supportsAddColumn()) throw unsupported("Adding a column");
    return DialectUtils.getAddColumnSQL(builder, column, true, supportsNullQualifier(), true);
  }

  @NotNull
  public DdlBuilder sqlAlterColumnName(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull String newName) {
    if (!supportsRenameColumn()) throw unsupported("Renaming a column");
    return DialectUtils.getColumnNameAlterSQL(builder, column, newName, "RENAME COLUMN", "TO");
  }

  /** Changes the type of the column (from) to the type of the other (to). */
  @NotNull
  public DdlBuilder sqlAlterColumnType(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo from, @NotNull DatabaseColumnInfo to) {
    if (!supportsAlterColumnType()) throw unsupported("Changing a column type");
    return DialectUtils.getColumnTypeAlterSQL(builder, "ALTER COLUMN", "SET DATA TYPE", false, to);
  }

  /** Sets the column's default to its getDefault(), or drops it when that is empty. */
  @NotNull
  public DdlBuilder sqlAlterColumnDefault(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    if (!supportsAlterColumnDefault()) throw unsupported("Changing a column default");
    if (StringUtil.isEmpty(column.getDefault())) return alterColumnPrefix(builder, column, "ALTER COLUMN").space().keywords("DROP", "DEFAULT");
    return DialectUtils.getColumnDefaultAlterSQL(builder, column, "ALTER COLUMN", false, "SET DEFAULT");
  }

  /** Makes the column nullable or not, as its isNullable() says. */
  @NotNull
  public DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    if (!supportsAlterColumnNull()) throw unsupported("Changing a column's nullability");
    alterColumnPrefix(builder, column, "ALTER COLUMN").space();
    return column.isNullable() ? builder.keywords("DROP", "NOT", "NULL") : builder.keywords("SET", "NOT", "NULL");
  }

  /** ALTER TABLE table clause column */
  @NotNull
  protected static DdlBuilder alterColumnPrefix(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull String clause) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable()).space().keyword(clause).space().columnRef(column);
  }

  @NotNull
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName) {
    if (!supportsRenameTable()) throw unsupported("Renaming a table");
    return DialectUtils.getRenameTableSQL(builder, table, newName);
  }

  @NotNull
  public DdlBuilder sqlRenameView(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @NotNull String newName) {
    if (!supportsRenameView()) throw unsupported("Renaming a view");
    return builder.keywords("ALTER", "VIEW").space().qualifiedRef(view).space().keywords("RENAME", "TO").space().newName(newName);
  }

  /** DROP VIEW; CASCADE or RESTRICT is written when given and the database has it. */
  @NotNull
  public DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @Nullable Boolean cascade) {
    return DialectUtils.getDropViewSQL(builder, view, supportsCascade() ? cascade : null);
  }

  @NotNull
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo sequence, @Nullable Boolean cascade) {
    return DialectUtils.getDropSequenceSQL(builder, sequence, supportsCascade() ? cascade : null);
  }

  @NotNull
  public DdlBuilder sqlDropProcedure(@NotNull DdlBuilder builder, @NotNull DatabaseProcedureInfo procedure) {
    builder.keyword("DROP").space().keyword(procedure.getProcedureType().hasResult() ? "FUNCTION" : "PROCEDURE").space();
    return qualifiedIdentifier(builder, procedure.getName(), procedure);
  }

  @NotNull
  public DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @NotNull String definition, @NotNull String checkOption) {
    return DialectUtils.getCreateViewSQL(builder, view, definition, checkOption, this);
  }

  /** INSERT INTO table (columns) query */
  @NotNull
  public DdlBuilder sqlInsertInto(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull List<String> columns, @NotNull String query) {
    return DialectUtils.getInsertIntoSQL(builder, table, columns, query);
  }

  /**
   * The parameter list of a routine's prototype, "(a INTEGER, OUT b VARCHAR)", followed by what it
   * returns: in a declaration (as CREATE writes it) as " RETURNS type", else as ": type".
   */
  @NotNull
  public DdlBuilder sqlDefinePrototype(@NotNull DdlBuilder builder, @NotNull DatabaseProcedureInfo.Prototype prototype, boolean declaration) {
    builder.symbol("(");
    boolean first = true;
    for (DatabaseParameterInfo parameter : prototype.getParameters()) {
      if (first) first = false;
      else builder.symbol(",").space();
      ProcedureParameterType type = parameter.getParameterType();
      if (type == ProcedureParameterType.OUT || type == ProcedureParameterType.INOUT) {
        builder.keyword(type.name()).space();
      }
      else if (declaration && type == ProcedureParameterType.IN) {
        builder.keyword("IN").space();
      }
      if (StringUtil.isNotEmpty(parameter.getName())) builder.columnRef(parameter.getName()).space();
      builder.type(parameter);
    }
    builder.symbol(")");
    first = true;
    for (DatabaseParameterInfo parameter : prototype.getReturnParameters()) {
      if (first) {
        first = false;
        if (declaration) builder.space().keyword("RETURNS").space();
        else builder.symbol(":").space();
      }
      else {
        builder.symbol(",").space();
      }
      builder.type(parameter);
    }
    return builder;
  }

  // ---------------------------------------------------------------------------------------------
  // definitions read from the database

  /** A query whose string results are the text of the view's SELECT. */
  @NotNull
  public String sqlViewDefinition(@NotNull DbTableElement view) {
    throw unsupported("Loading a view definition");
  }

  @NotNull
  public String sqlSequenceDefinition(@NotNull DbTableElement sequence) {
    throw unsupported("Loading a sequence definition");
  }

  @NotNull
  public String sqlProcedureDefinition(@NotNull DbProcedureElement procedure) {
    throw unsupported("Loading a routine definition");
  }

  @NotNull
  public String sqlPackageDefinition(@NotNull DbModuleElement module) {
    throw unsupported("Loading a package definition");
  }

  @NotNull
  public String sqlPackageBodyDefinition(@NotNull DbModuleElement module) {
    throw unsupported("Loading a package body");
  }

  /** The CREATE text of the routine as the database keeps it, or null when it has none. */
  @Nullable
  public String tryToLoadProcedureDefinition(@NotNull DbProcedureElement procedure, @NotNull Connection connection) throws SQLException {
    return null;
  }

  @Nullable
  public String tryToLoadTableDefinition(@NotNull DbTableElement table, @NotNull Connection connection) throws SQLException {
    return null;
  }

  @Nullable
  public String tryToLoadSynonymDefinition(@NotNull DbTableElement synonym, @NotNull Connection connection) throws SQLException {
    return null;
  }

  /**
   * Facts about a table to show in its documentation; "rows" is its row count (a number, as the
   * driver gives it). The count is read with a query that names the table, quoted as the database
   * quotes it.
   */
  @NotNull
  public Map<String, Object> tryToLoadTableInfo(@NotNull DbTableElement table, @NotNull Connection connection) throws SQLException {
    if (!supportsTableInfo()) return Collections.emptyMap();
    String query = new DdlBuilder().withDialect(this).qualifyReferences(true).quoteIdentifiers(true)
      .keyword("SELECT").space().keyword("COUNT").symbol("(").symbol("*").symbol(")").space().keyword("FROM").space()
      .qualifiedRef(table).getStatement();
    Statement statement = connection.createStatement();
    try {
      ResultSet resultSet = statement.executeQuery(query);
      try {
        return resultSet.next() ? Collections.<String, Object>singletonMap("rows", resultSet.getObject(1)) : Collections.<String, Object>emptyMap();
      }
      finally {
        resultSet.close();
      }
    }
    finally {
      statement.close();
    }
  }

  /** The schema that unqualified names of the connection resolve in, or null. */
  @Nullable
  public String tryToLoadCurrentSchemaName(@NotNull Connection connection) throws SQLException {
    try {
      String schema = connection.getSchema();
      return schema != null ? schema : connection.getCatalog();
    }
    catch (AbstractMethodError e) {
      return connection.getCatalog();
    }
  }

  @Override
  public String toString() {
    return getDisplayName();
  }
}

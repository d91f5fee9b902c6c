/*
 * Adapts the base dialect to MySQL in three areas. For naming it uses backquote quoting, mixed
 * case, an extra reserved-word set, and shows a catalog as a database. For types it maps JDBC
 * codes to MySQL names, and for DDL its column changes restate the full definition through
 * definitionTail. It also reads live metadata over JDBC: the server's own CREATE TABLE text and
 * the current database name.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.CaseMode;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbElementType;
import com.intellij.persistence.database.psi.DbTableElement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * MySQL: names are quoted with backquotes and keep their case; a catalog is a database and there
 * are no schemas; a column is changed by restating its whole definition; keys and unique
 * constraints are dropped as a FOREIGN KEY and an INDEX; foreign keys can't be deferred.
 */
public class MysqlDialect extends DatabaseDialect {
  public static final MysqlDialect INSTANCE = new MysqlDialect();

  /** The words MySQL reserves besides the standard ones; such a name must be quoted. */
  private static final Set<String> RESERVED_WORDS = Set.of(
    "ACCESSIBLE", "ANALYZE", "ASENSITIVE", "BEFORE", "BIGINT", "BINARY", "BLOB", "BOTH", "CALL", "CASCADE", "CHANGE",
    "CHAR", "CHARACTER", "COLLATE", "CONDITION", "CONTINUE", "CONVERT", "CUBE", "CUME_DIST", "CURSOR", "DATABASE",
    "DATABASES", "DAY_HOUR", "DAY_MICROSECOND", "DAY_MINUTE", "DAY_SECOND", "DEC", "DECIMAL", "DECLARE", "DELAYED",
    "DENSE_RANK", "DESCRIBE", "DETERMINISTIC", "DISTINCTROW", "DIV", "DOUBLE", "DUAL", "EACH", "ELSEIF", "EMPTY",
    "ENCLOSED", "ESCAPED", "EXIT", "EXPLAIN", "FIRST_VALUE", "FLOAT", "FLOAT4", "FLOAT8", "FORCE", "FULLTEXT",
    "FUNCTION", "GENERATED", "GET", "GROUPING", "GROUPS", "HIGH_PRIORITY", "HOUR_MICROSECOND", "HOUR_MINUTE",
    "HOUR_SECOND", "IF", "IGNORE", "INDEX", "INFILE", "INOUT", "INSENSITIVE", "INT", "INT1", "INT2", "INT3", "INT4",
    "INT8", "INTEGER", "INTERVAL", "IO_AFTER_GTIDS", "IO_BEFORE_GTIDS", "ITERATE", "JSON_TABLE", "KEYS", "KILL", "LAG",
    "LAST_VALUE", "LATERAL", "LEAD", "LEADING", "LEAVE", "LINEAR", "LINES", "LOAD", "LOCALTIME", "LOCALTIMESTAMP",
    "LOCK", "LONG", "LONGBLOB", "LONGTEXT", "LOOP", "LOW_PRIORITY", "MASTER_BIND", "MASTER_SSL_VERIFY_SERVER_CERT",
    "MATCH", "MAXVALUE", "MEDIUMBLOB", "MEDIUMINT", "MEDIUMTEXT", "MIDDLEINT", "MINUTE_MICROSECOND", "MINUTE_SECOND",
    "MOD", "MODIFIES", "NO_WRITE_TO_BINLOG", "NTH_VALUE", "NTILE", "NUMERIC", "OF", "OPTIMIZE", "OPTIMIZER_COSTS",
    "OPTION", "OPTIONALLY", "OUT", "OUTFILE", "OVER", "PARTITION", "PERCENT_RANK", "PRECISION", "PROCEDURE", "PURGE",
    "RANGE", "RANK", "READ", "READS", "READ_WRITE", "REAL", "RECURSIVE", "REGEXP", "RELEASE", "RENAME", "REPEAT",
    "REPLACE", "REQUIRE", "RESIGNAL", "RESTRICT", "RETURN", "REVOKE", "RLIKE", "ROW_NUMBER", "SCHEMA", "SCHEMAS",
    "SECOND_MICROSECOND", "SENSITIVE", "SEPARATOR", "SHOW", "SIGNAL", "SMALLINT", "SPATIAL", "SPECIFIC", "SQL",
    "SQLEXCEPTION", "SQLSTATE", "SQLWARNING", "SQL_BIG_RESULT", "SQL_CALC_FOUND_ROWS", "SQL_SMALL_RESULT", "SSL",
    "STARTING", "STORED", "STRAIGHT_JOIN", "SYSTEM", "TERMINATED", "TINYBLOB", "TINYINT", "TINYTEXT", "TRAILING",
    "TRIGGER", "UNDO", "UNLOCK", "UNSIGNED", "USAGE", "USE", "UTC_DATE", "UTC_TIME", "UTC_TIMESTAMP", "VARBINARY",
    "VARCHAR", "VARCHARACTER", "VARYING", "VIRTUAL", "WHILE", "WINDOW", "WRITE", "XOR", "YEAR_MONTH", "ZEROFILL");

  protected MysqlDialect() {
  }

  @Override
  protected boolean isReservedWord(@NotNull String word) {
    // The base list is checked first; otherwise the word is upper-cased with Locale.ENGLISH, so a
    // lower-case name such as "index" still matches "INDEX" whatever the default locale.
    return super.isReservedWord(word) || RESERVED_WORDS.contains(word.toUpperCase(Locale.ENGLISH));
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "MySQL";
  }

  @Override
  public char openQuote() {
    // The opening and closing quote are the same backquote, so a reserved name such as index is
    // written `index`.
    return '`';
  }

  @Override
  public char closeQuote() {
    return '`';
  }

  @NotNull
  @Override
  protected CaseMode getPlainIdentifierCase() {
    return CaseMode.MIXED;
  }

  @Nullable
  @Override
  public String getTypeDisplayName(@NotNull DbElementType type) {
    // A catalog is shown as "database", schemas and modules are hidden with null, and any other
    // type keeps its getName().
    if (type == DbElementType.CATALOG) return "database";
    if (type == DbElementType.SCHEMA || type == DbElementType.MODULE) return null;
    return type.getName();
  }

  @NotNull
  @Override
  protected String getJdbcTypeName(int jdbcType) {
    // Only the listed JDBC codes are remapped. For example, Types.BOOLEAN and Types.BIT both give
    // TINYINT(1), Types.TIMESTAMP gives DATETIME, and Types.INTEGER falls through to the base
    // name.
    switch (jdbcType) {
      case Types.BOOLEAN:
      case Types.BIT: return "TINYINT(1)";
      case Types.DOUBLE: return "DOUBLE";
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB: return "LONGTEXT";
      case Types.LONGVARBINARY:
      case Types.BLOB: return "LONGBLOB";
      case Types.TIMESTAMP: return "DATETIME";
      default: return super.getJdbcTypeName(jdbcType);
    }
  }

  @Override
  public boolean supportsRenameView() {
    return true;
  }

  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo key, boolean matchFull) {
    return DialectUtils.foreignKeyTail(builder, key, DatabaseForeignKeyInfo.Deferrability.NOT_DEFERRABLE, false, null, null);
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder,
                                   @NotNull DatabaseTableKeyInfo index,
                                   @NotNull String accessMethod,
                                   @NotNull String tablespace,
                                   @NotNull String constraints) {
    // None of the three extra arguments is passed on; getAddIndexSQL receives empty strings in
    // their place.
    return DialectUtils.getAddIndexSQL(builder, index, "", "", "");
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropPrimaryKey(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo primaryKey) {
    return DialectUtils.getDropPrimaryKeySQL(builder, primaryKey, false, false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropForeignKey(@NotNull DdlBuilder builder, @NotNull String name, @NotNull DatabaseTableInfo table) {
    // Example: foreign key FK_A on table T gives ALTER TABLE T DROP FOREIGN KEY FK_A.
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("DROP", "FOREIGN", "KEY").space().constraintRef(name);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropConstraint(@NotNull DdlBuilder builder, @NotNull DatabaseTableLongInfo table, @NotNull String name) {
    // Every named constraint is dropped through DROP INDEX. For example, unique constraint U_NAME
    // on T gives ALTER TABLE T DROP INDEX U_NAME.
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("DROP", "INDEX").space().constraintRef(name);
  }

  /** CHANGE old new definition: the rest of the definition is restated so it is kept. */
  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnName(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull String newName) {
    // Example: renaming a non-nullable INT column AGE with default 0 to YEARS gives ALTER TABLE T
    // CHANGE AGE YEARS INT DEFAULT 0 NOT NULL.
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable()).space().keyword("CHANGE").space().columnRef(column).space();
    builder.newName(newName).space().type(column);
    return definitionTail(builder, column);
  }

  /** MODIFY column definition: the default and nullability are restated so they are kept. */
  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnType(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo from, @NotNull DatabaseColumnInfo to) {
    // The source column is not consulted. Everything, type included, comes from the target column,
    // and its default and NOT NULL are appended afterwards.
    DialectUtils.getColumnTypeAlterSQL(builder, "MODIFY", "", false, to);
    return definitionTail(builder, to);
  }

  /**
   * Appends DEFAULT only for a non-null, non-empty default and NOT NULL only for a non-nullable
   * column, so a nullable column with no default adds nothing. Both CHANGE and MODIFY use it, so
   * they restate the same tail.
   */
  private static DdlBuilder definitionTail(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    if (StringUtil.isNotEmpty(column.getDefault())) {
      builder.space().keyword("DEFAULT").space().literal(column.getDefault());
    }
    if (!column.isNullable()) builder.space().keywords("NOT", "NULL");
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    // Passes MODIFY with true, where the Derby dialect passes ALTER COLUMN with false.
    return DialectUtils.getColumnNullableAlterSQL(builder, column, "MODIFY", true);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameView(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @NotNull String newName) {
    // The new name goes through qualifiedRefOpt together with the view, unlike the plain newName
    // used for table renames in the other dialects.
    return builder.keywords("RENAME", "TABLE").space().qualifiedRef(view).space().keyword("TO").space().qualifiedRefOpt(newName, view);
  }

  /** The CREATE TABLE statement the server reports for the table. */
  @Nullable
  @Override
  public String tryToLoadTableDefinition(@NotNull DbTableElement table, @NotNull Connection connection) throws SQLException {
    // This builder turns on both qualification and quoting, so the table reference carries its
    // qualifier and quotes even if a name is reserved.
    String query = new DdlBuilder().withDialect(this).qualifyReferences(true).quoteIdentifiers(true)
      .keywords("SHOW", "CREATE", "TABLE").space().qualifiedRef(table).getStatement();
    Statement statement = connection.createStatement();
    try {
      ResultSet resultSet = statement.executeQuery(query);
      try {
        // MySQL's SHOW CREATE TABLE returns the table name in column 1 and the statement in column
        // 2. A semicolon is appended to end it, and when there is no row the result is null.
        return resultSet.next() ? resultSet.getString(2) + ";" : null;
      }
      finally {
        // The result set is closed before the statement, each in a finally block, so both are
        // released even when the query or the read throws.
        resultSet.close();
      }
    }
    finally {
      statement.close();
    }
  }

  @Nullable
  @Override
  public String tryToLoadCurrentSchemaName(@NotNull Connection connection) throws SQLException {
    // This dialect treats a catalog as a database, so the JDBC catalog serves as the current
    // database name. Under JDBC it is null when the connection reports no catalog.
    return connection.getCatalog();
  }
}

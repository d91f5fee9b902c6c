/*
 * Static JDBC helpers. The close helpers swallow every exception, so they can run in finally
 * blocks without masking an earlier error. The row readers keep whatever they read before a
 * failure. guessJdbcTypeByName maps SQL type text to java.sql.Types codes through ordered name
 * tests. The last two methods translate the short codes reported by
 * DatabaseMetaData.getImportedKeys into the foreign key enums.
 */
package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DatabaseForeignKeyInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JDBC helpers: quiet closing, reading rows, and the type and rule codes of the metadata.
 */
public class SQLUtil {
  /**
   * The private constructor keeps the class from being instantiated, since it only holds static
   * methods.
   */
  private SQLUtil() {
  }

  /**
   * A null argument is ignored, so callers can close whatever they managed to open without
   * checking first.
   */
  public static void closeResultSetSafe(@Nullable ResultSet resultSet) {
    if (resultSet == null) return;
    try {
      resultSet.close();
    }
    catch (Exception ignored) {
    }
  }

  public static void closeStatementSafe(@Nullable Statement statement) {
    if (statement == null) return;
    try {
      statement.close();
    }
    catch (Exception ignored) {
    }
  }

  public static void closeConnectionSafe(@Nullable Connection connection) {
    if (connection == null) return;
    try {
      connection.close();
    }
    catch (Exception ignored) {
    }
  }

  /**
   * Reads one column of every row as text and closes the result set. A failure is reported to the
   * handler and ends the list there.
   */
  @NotNull
  public static List<String> resultSetToListSafe(@Nullable ResultSet resultSet, @NotNull String columnName, @Nullable ErrorHandler errorHandler) {
    List<String> result = new ArrayList<String>();
    // A null result set gives an empty list and reports no error.
    if (resultSet == null) return result;
    try {
      while (resultSet.next()) {
        // Values are read by column label; an SQL NULL adds a null entry to the list.
        result.add(resultSet.getString(columnName));
      }
    }
    catch (Exception e) {
      // Rows read before the failure stay in the result, and the error is reported under the
      // column name.
      if (errorHandler != null) {
        errorHandler.addError(columnName, e);
      }
    }
    finally {
      // The result set is closed on both the normal and the failing path, so the caller must not
      // read from it afterwards.
      closeResultSetSafe(resultSet);
    }
    return result;
  }

  /**
   * Reads the current row as column label to value, in column order; an unreadable value is left
   * out.
   */
  @NotNull
  public static Map<String, Object> resultSetRowToMapSafe(@NotNull ResultSet resultSet) {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    try {
      ResultSetMetaData metaData = resultSet.getMetaData();
      // JDBC columns are numbered from 1, hence the loop runs from 1 up to the count inclusive.
      for (int i = 1, count = metaData.getColumnCount(); i <= count; i++) {
        try {
          // A failing column is skipped but the loop goes on. With duplicate labels, such as two
          // ID columns in a join, the later value replaces the earlier one at the earlier
          // position.
          result.put(metaData.getColumnLabel(i), resultSet.getObject(i));
        }
        catch (Exception ignored) {
        }
      }
    }
    catch (Exception ignored) {
    }
    // If the metadata itself cannot be read, the map comes back empty or partly filled.
    return result;
  }

  /**
   * Guesses the {@link Types} code of an SQL type name, e.g. "varchar(20)" gives VARCHAR;
   * unknown names give OTHER.
   */
  public static int guessJdbcTypeByName(@Nullable String typeName) {
    if (typeName == null) return Types.OTHER;
    // Locale.ENGLISH keeps lower-casing independent of the default locale, so e.g. "INT" becomes
    // "int" everywhere.
    String name = typeName.trim().toLowerCase(Locale.ENGLISH);
    int paren = name.indexOf('(');
    // Example: " NUMBER(10, 2) " is trimmed and lowered to "number(10, 2)", cut to "number", and
    // gives NUMERIC.
    if (paren >= 0) name = name.substring(0, paren).trim();
    // Only one leading and one trailing "unsigned" are removed, so "unsigned int" and "int
    // unsigned" both give INTEGER.
    if (name.startsWith("unsigned ")) name = name.substring("unsigned ".length());
    if (name.endsWith(" unsigned")) name = name.substring(0, name.length() - " unsigned".length());
    // Timestamp forms are tested before the "time" prefix, so "timestamptz" gives TIMESTAMP while
    // "timetz" gives TIME.
    if (name.contains("timestamp") || name.equals("datetime") || name.equals("datetime2") || name.equals("smalldatetime")) return Types.TIMESTAMP;
    if (name.startsWith("time")) return Types.TIME;
    if (name.equals("date")) return Types.DATE;
    if (name.equals("nchar") || name.equals("national char") || name.equals("national character")) return Types.NCHAR;
    if (name.equals("char") || name.equals("character") || name.equals("bpchar")) return Types.CHAR;
    if (name.startsWith("nvarchar") || name.startsWith("national character varying") || name.equals("nvarchar2")) return Types.NVARCHAR;
    // Prefix tests also catch suffixed names, so "varchar[]" gives VARCHAR here and never reaches
    // the ARRAY test.
    if (name.startsWith("varchar") || name.startsWith("character varying") || name.equals("varchar2") ||
        name.equals("text") || name.equals("string") || name.equals("tinytext") || name.equals("mediumtext") || name.equals("longtext") ||
        name.equals("varchar_ignorecase") || name.equals("long varchar")) return Types.VARCHAR;
    if (name.equals("nclob") || name.equals("ntext")) return Types.NCLOB;
    if (name.equals("clob") || name.equals("character large object") || name.equals("char large object")) return Types.CLOB;
    if (name.equals("blob") || name.equals("binary large object") || name.equals("tinyblob") || name.equals("mediumblob") ||
        name.equals("longblob") || name.equals("image") || name.equals("bytea")) return Types.BLOB;
    if (name.equals("binary")) return Types.BINARY;
    if (name.equals("varbinary") || name.equals("binary varying") || name.equals("raw") || name.equals("long raw")) return Types.VARBINARY;
    if (name.equals("bit")) return Types.BIT;
    if (name.equals("boolean") || name.equals("bool")) return Types.BOOLEAN;
    if (name.equals("tinyint")) return Types.TINYINT;
    if (name.equals("smallint") || name.equals("int2")) return Types.SMALLINT;
    if (name.equals("int") || name.equals("integer") || name.equals("int4") || name.equals("mediumint") || name.equals("serial")) return Types.INTEGER;
    if (name.equals("bigint") || name.equals("int8") || name.equals("bigserial")) return Types.BIGINT;
    if (name.equals("real") || name.equals("float4")) return Types.REAL;
    if (name.equals("float")) return Types.FLOAT;
    if (name.equals("double") || name.equals("double precision") || name.equals("float8")) return Types.DOUBLE;
    if (name.equals("numeric") || name.equals("number")) return Types.NUMERIC;
    if (name.equals("decimal") || name.equals("dec") || name.equals("money")) return Types.DECIMAL;
    // Only names not caught above reach this test, e.g. "text[]" or "integer array" give ARRAY.
    if (name.equals("array") || name.endsWith(" array") || name.endsWith("[]")) return Types.ARRAY;
    // Any other name, including an empty or blank one, gives OTHER.
    return Types.OTHER;
  }

  /**
   * True for fixed, varying, long and large-object character types, national forms included;
   * binary and all other codes give false.
   */
  public static boolean isStringType(int jdbcType) {
    switch (jdbcType) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
        return true;
      default:
        return false;
    }
  }

  /**
   * UPDATE_RULE and DELETE_RULE codes of {@link DatabaseMetaData#getImportedKeys}; an unknown code
   * gives null.
   */
  @Nullable
  public static DatabaseForeignKeyInfo.RuleAction getRuleAction(short rule) {
    // Only the five standard imported-key rule constants are mapped; any other code, such as a
    // driver-specific one, gives null.
    switch (rule) {
      case DatabaseMetaData.importedKeyCascade: return DatabaseForeignKeyInfo.RuleAction.CASCADE;
      case DatabaseMetaData.importedKeyRestrict: return DatabaseForeignKeyInfo.RuleAction.RESTRICT;
      case DatabaseMetaData.importedKeySetNull: return DatabaseForeignKeyInfo.RuleAction.SET_NULL;
      case DatabaseMetaData.importedKeyNoAction: return DatabaseForeignKeyInfo.RuleAction.NO_ACTION;
      case DatabaseMetaData.importedKeySetDefault: return DatabaseForeignKeyInfo.RuleAction.SET_DEFAULT;
      default: return null;
    }
  }

  /**
   * DEFERRABILITY codes of {@link DatabaseMetaData#getImportedKeys}; an unknown code gives null.
   */
  @Nullable
  public static DatabaseForeignKeyInfo.Deferrability getDeferrability(short deferrability) {
    // Only the three standard deferrability constants are mapped; anything else gives null.
    switch (deferrability) {
      case DatabaseMetaData.importedKeyInitiallyDeferred: return DatabaseForeignKeyInfo.Deferrability.INITIALLY_DEFERRED;
      case DatabaseMetaData.importedKeyInitiallyImmediate: return DatabaseForeignKeyInfo.Deferrability.INITIALLY_IMMEDIATE;
      case DatabaseMetaData.importedKeyNotDeferrable: return DatabaseForeignKeyInfo.Deferrability.NOT_DEFERRABLE;
      default: return null;
    }
  }
}

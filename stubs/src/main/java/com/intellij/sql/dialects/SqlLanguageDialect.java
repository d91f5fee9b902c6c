// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.dialects;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.sql.SqlFileType;
import com.intellij.sql.psi.SqlLanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The SQL of one database: a dialect of {@link SqlLanguage} with its id, its display name (the name
 * the database plug-in's dialect shows) and the database plug-in's dialect it goes with. The SQL
 * support depends on the database plug-in, so that dialect is looked up there by its class name.
 */
public class SqlLanguageDialect extends Language {
  private static final String DIALECTS_PACKAGE = "com.intellij.persistence.database.dialects.";

  public static final SqlLanguageDialect GENERIC = new SqlLanguageDialect("GenericSQL", "Generic SQL", "GenericDialect");
  private static final List<SqlLanguageDialect> ALL = Collections.unmodifiableList(Arrays.asList(
    GENERIC,
    new SqlLanguageDialect("DB2", "DB2", "Db2Dialect"),
    new SqlLanguageDialect("Derby", "Derby", "DerbyDialect"),
    new SqlLanguageDialect("H2", "H2", "H2Dialect"),
    new SqlLanguageDialect("HSQLDB", "HSQLDB", "HsqldbDialect"),
    new SqlLanguageDialect("MySQL", "MySQL", "MysqlDialect"),
    new SqlLanguageDialect("MariaDB", "MariaDB", "MysqlDialect"),
    new SqlLanguageDialect("Oracle", "Oracle", "OracleDialect"),
    new SqlLanguageDialect("PostgreSQL", "PostgreSQL", "PostgresqlDialect"),
    new SqlLanguageDialect("SQLite", "SQLite", "SqliteDialect"),
    new SqlLanguageDialect("Sybase", "Sybase", "SybaseDialect"),
    new SqlLanguageDialect("TSQL", "SQL Server", "TsqlDialect")));

  private final String myDisplayName;
  private final String myDatabaseDialectClass;
  private volatile Object myDatabaseDialect;

  protected SqlLanguageDialect(@NotNull String id, @NotNull String displayName, @NotNull String databaseDialectClass) {
    super(SqlLanguage.INSTANCE, id);
    myDisplayName = displayName;
    myDatabaseDialectClass = databaseDialectClass;
  }

  @NotNull
  public static List<SqlLanguageDialect> getDialects() {
    return ALL;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  /** Files of every dialect are SQL files. */
  @Override
  public LanguageFileType getAssociatedFileType() {
    return SqlFileType.INSTANCE;
  }

  /** The database plug-in's dialect (its DatabaseDialect singleton) that this SQL is written for. */
  @SuppressWarnings("unchecked")
  public <T> T getDatabaseDialect() {
    Object dialect = myDatabaseDialect;
    if (dialect == null) {
      try {
        dialect = Class.forName(DIALECTS_PACKAGE + myDatabaseDialectClass, true, SqlLanguageDialect.class.getClassLoader())
          .getField("INSTANCE").get(null);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("the database plug-in has no dialect " + myDatabaseDialectClass, e);
      }
      myDatabaseDialect = dialect;
    }
    return (T)dialect;
  }
}

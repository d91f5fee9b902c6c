package com.intellij.persistence.database.dialects;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The databases the plug-in has a dialect for.
 */
public class DatabaseDialects {
  private static final List<DatabaseDialect> SUPPORTED = Collections.unmodifiableList(Arrays.<DatabaseDialect>asList(
    Db2Dialect.INSTANCE, DerbyDialect.INSTANCE, H2Dialect.INSTANCE, HsqldbDialect.INSTANCE, MysqlDialect.INSTANCE,
    OracleDialect.INSTANCE, PostgresqlDialect.INSTANCE, SqliteDialect.INSTANCE, SybaseDialect.INSTANCE, TsqlDialect.INSTANCE));

  private DatabaseDialects() {
  }

  /** The dialects of known databases; the generic one is not among them. */
  @NotNull
  public static List<DatabaseDialect> getSupportedDialects() {
    return SUPPORTED;
  }
}

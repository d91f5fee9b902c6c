/*
 * Sorts a data source into one of several databases. Most checks go through is: once the driver
 * has reported a product name, a case-insensitive substring match on that name decides alone. Only
 * when the name is empty do the JDBC URL prefixes count, and only for a DatabaseConnectionInfo.
 * The H2 check instead needs the whole trimmed product name to equal "h2".
 */
package com.intellij.persistence.database;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Which database a data source is: told by the product name its driver reported and, before it
 * has connected, by its JDBC URL.
 */
public class DbVendorUtil {
  private DbVendorUtil() {
  }

  public static boolean isOracle(@Nullable DataSourceInfo dataSource) {
    return is(dataSource, "oracle", "jdbc:oracle:");
  }

  public static boolean isPostgres(@Nullable DataSourceInfo dataSource) {
    return is(dataSource, "postgresql", "jdbc:postgresql:");
  }

  public static boolean isMySQL(@Nullable DataSourceInfo dataSource) {
    return is(dataSource, "mysql", "jdbc:mysql:");
  }

  public static boolean isMicrosoft(@Nullable DataSourceInfo dataSource) {
    return is(dataSource, "microsoft", "jdbc:sqlserver:", "jdbc:jtds:sqlserver:");
  }

  /** Sybase Adaptive Server (whose drivers report "Adaptive Server Enterprise" or "Sybase SQL Server"). */
  public static boolean isSybase(@Nullable DataSourceInfo dataSource) {
    // The second call has no URL prefixes, so it can only match a product name that contains
    // "adaptive server".
    return is(dataSource, "sybase", "jdbc:sybase:", "jdbc:jtds:sybase:") || is(dataSource, "adaptive server");
  }

  public static boolean isDb2(@Nullable DataSourceInfo dataSource) {
    return is(dataSource, "db2", "jdbc:db2:", "jdbc:as400:");
  }

  public static boolean isDerby(@Nullable DataSourceInfo dataSource) {
    return is(dataSource, "derby", "jdbc:derby:");
  }

  public static boolean isH2(@Nullable DataSourceInfo dataSource) {
    // Both parts are needed: "H2" matches through isProduct, while an empty product name with the
    // URL "jdbc:h2:mem:x" matches through isUrl.
    return isProduct(dataSource, "h2") || isUrl(dataSource, "jdbc:h2:");
  }

  public static boolean isHsql(@Nullable DataSourceInfo dataSource) {
    return is(dataSource, "hsql", "jdbc:hsqldb:");
  }

  public static boolean isSQLite(@Nullable DataSourceInfo dataSource) {
    return is(dataSource, "sqlite", "jdbc:sqlite:");
  }

  private static boolean is(@Nullable DataSourceInfo dataSource, @NonNls String productPart, @NonNls String... urlPrefixes) {
    if (dataSource == null) return false;
    String product = dataSource.getDatabaseProductName();
    // A known product name overrules the URL: a product name of "MySQL" with a "jdbc:postgresql:"
    // URL is not Postgres.
    if (StringUtil.isNotEmpty(product)) return StringUtil.containsIgnoreCase(product, productPart);
    for (String prefix : urlPrefixes) {
      if (isUrl(dataSource, prefix)) return true;
    }
    return false;
  }

  /** The product name is the word: "H2" but not a name that merely contains the letters. */
  private static boolean isProduct(@Nullable DataSourceInfo dataSource, @NonNls String product) {
    return dataSource != null && product.equalsIgnoreCase(StringUtil.notNullize(dataSource.getDatabaseProductName()).trim());
  }

  private static boolean isUrl(@Nullable DataSourceInfo dataSource, @NonNls String prefix) {
    if (!(dataSource instanceof DatabaseConnectionInfo)) return false;
    // Repeating the empty-name check here keeps isH2 from matching by URL once a product name is
    // known.
    if (StringUtil.isNotEmpty(dataSource.getDatabaseProductName())) return false;
    String url = ((DatabaseConnectionInfo)dataSource).getUrl();
    // The URL is trimmed and compared ignoring case, so " JDBC:Oracle:thin:@h" still matches
    // "jdbc:oracle:".
    return url != null && StringUtil.startsWithIgnoreCase(url.trim(), prefix);
  }
}

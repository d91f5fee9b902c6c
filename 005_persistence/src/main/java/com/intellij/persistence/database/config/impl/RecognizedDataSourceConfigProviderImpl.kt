/*
 * Guesses a database type, driver class, sample URL and display name from configuration values,
 * and parses connection URLs into DatabaseUrl. All type guessing goes through
 * findFirstApplicableDbTypeOrDefault. URL parsing tries vendor parsers before falling back to the
 * common parser.
 */
package com.intellij.persistence.database.config.impl

import com.intellij.persistence.database.ConfigDataSourcePropertyInfo
import com.intellij.persistence.database.RecognizedDataSourceConfigProvider
import com.intellij.persistence.database.config.impl.urlParser.DatabaseType
import com.intellij.persistence.database.config.impl.urlParser.DatabaseUrl
import com.intellij.persistence.database.config.impl.urlParser.findDatabaseDriver
import com.intellij.persistence.database.config.impl.urlParser.parseDerbyUrl
import com.intellij.persistence.database.config.impl.urlParser.parseH2Url
import com.intellij.persistence.database.config.impl.urlParser.parseHsqldbUrl
import com.intellij.persistence.database.config.impl.urlParser.parseOracleUrl
import com.intellij.persistence.database.config.impl.urlParser.parseSqlServerUrl
import com.intellij.persistence.database.config.impl.urlParser.parseSqliteUrl
import com.intellij.persistence.database.config.impl.urlParser.parseSybaseUrl
import com.intellij.persistence.database.config.impl.urlParser.parseToCommonDatabaseUrl

abstract class RecognizedDataSourceConfigProviderImpl<I : ConfigDataSourcePropertyInfo> : RecognizedDataSourceConfigProvider<I> {
  /**
   * Checks DatabaseType entries in declaration order and returns the first whose name occurs in
   * value, ignoring case. With no match it falls back to MYSQL, so it never returns null.
   */
  protected fun findFirstApplicableDbTypeOrDefault(value: String): DatabaseType {
    return DatabaseType.entries.firstOrNull { value.contains(it.name, ignoreCase = true) } ?: DatabaseType.MYSQL
  }

  protected fun guessSampleUrl(vararg values: String): String? {
    // With no values at all, the result is null. It is also null when no driver is found for the
    // guessed type.
    return values.firstNotNullOfOrNull { findFirstApplicableDbTypeOrDefault(it) }?.let { findDatabaseDriver(it) }?.getSampleUrl()
  }

  /**
   * For a URL naming no known type and host "db1", the type falls back to MYSQL, giving
   * "mysql@db1".
   */
  protected fun guessDefaultDatasourceName(url: String, host: String? = null): String {
    val dbName = findFirstApplicableDbTypeOrDefault(url).name.lowercase()
    return if (host != null) "$dbName@$host" else dbName
  }

  protected fun guessDriverClass(url: String): String? {
    return findDatabaseDriver(findFirstApplicableDbTypeOrDefault(url))?.getDriverClass()
  }

  protected fun tryToParse(
    url: String,
    databaseNamePropValue: String?,
    host: String? = null,
    port: Int? = null
  ): DatabaseUrl? {
    // The first matching check wins, and the substring checks are case-sensitive, unlike the type
    // guessing above. A vendor parser that returns null falls through to the common parser.
    return when {
      h2PrefixRegex.containsMatchIn(url) -> parseH2Url(url, databaseNamePropValue, host, port)
      sqlitePrefixRegex.containsMatchIn(url) -> parseSqliteUrl(url, databaseNamePropValue)
      url.contains("sybase") -> parseSybaseUrl(url, databaseNamePropValue, host, port)
      url.contains("hsqldb") -> parseHsqldbUrl(url, databaseNamePropValue)
      url.contains("derby") -> parseDerbyUrl(url, databaseNamePropValue, host, port)
      url.contains("oracle") -> parseOracleUrl(url, databaseNamePropValue, host, port)
      url.contains("mssql") || url.contains("sqlserver") -> parseSqlServerUrl(url, databaseNamePropValue, host, port)
      else -> null
    } ?: parseToCommonDatabaseUrl(url, databaseNamePropValue, host, port)?.let { url ->
      if (url.databaseName == null) {
        // A database name found in the URL is kept; the property value is filled in only when the
        // URL has none.
        url.copy(databaseName = databaseNamePropValue)
      } else {
        url
      }
    }
  }
}

package com.intellij.persistence.database.config.impl.urlParser

import com.intellij.persistence.database.config.impl.h2PrefixRegex
import com.intellij.persistence.database.config.impl.sqlitePrefixRegex
import com.intellij.persistence.database.containsPlaceholders

/*
 * The URL parsers by vendor. Each gives null for a text it does not recognize, and for a URL with
 * placeholders, whose values are not known. A host or port given beside the URL (as a framework's
 * own settings) wins over the URL's own; a database the URL names wins over the separate database
 * name.
 */

private val commonUrlPattern =
  Regex("""^(?<scheme>(?:jdbc|r2dbc)(?::[A-Za-z0-9_-]+)+)://(?:[^/@?]*@)?(?<host>\[[0-9A-Fa-f:.]+]|[^/:;?@,\\]+)(?::(?<port>[0-9]+))?(?:/(?<database>[^?;]*))?""")

private val sqlServerUrlPattern =
  Regex("""^jdbc:(?:jtds:)?sqlserver://(?<host>[^:;/\\]+)(?:\\(?<instance>[^:;/]+))?(?::(?<port>[0-9]+))?(?:/(?<database>[^;?]*))?(?<properties>;.*)?$""")

private val sybaseTdsUrlPattern =
  Regex("""^jdbc:sybase:Tds:(?<host>[^:/?]+)(?::(?<port>[0-9]+))?(?:/(?<database>[^?;]*))?""")

/**
 * scheme://[user@]host[:port][/database], for most server databases.
 */
fun parseToCommonDatabaseUrl(url: String, databaseName: String? = null, host: String? = null, port: Int? = null): CommonDatabaseUrl? {
  if (containsPlaceholders(url)) return null
  val groups = commonUrlPattern.find(url.trim())?.groups ?: return null
  val scheme = groups["scheme"]?.value ?: return null
  return CommonDatabaseUrl(scheme, host ?: getHost(groups) ?: return null, port ?: getPort(groups),
                           groups["database"]?.value?.takeIf { it.isNotEmpty() } ?: databaseName)
}

/**
 * H2: jdbc:h2:tcp://host[:port]/database or jdbc:h2:ssl://..., else embedded: jdbc:h2:[mem:|file:|zip:]name.
 */
fun parseH2Url(url: String, databaseName: String? = null, host: String? = null, port: Int? = null): DatabaseUrl? {
  if (containsPlaceholders(url)) return null
  val match = h2PrefixRegex.find(url) ?: return null
  val rest = url.substring(match.range.last + 1).substringBefore(';')
  if (rest.startsWith("tcp://") || rest.startsWith("ssl://")) {
    return parseToCommonDatabaseUrl(url.substringBefore(';'), databaseName, host, port)
  }
  val mode = listOf("mem:", "file:", "zip:").firstOrNull { rest.startsWith(it) } ?: ""
  val name = rest.removePrefix(mode).ifEmpty { databaseName } ?: return null
  return EmbeddedDatabaseUrl(url.substring(0, match.range.last + 1) + mode, name)
}

/**
 * SQLite: jdbc:sqlite:file, an empty file or :memory: meaning an in-memory database.
 */
fun parseSqliteUrl(url: String, databaseName: String? = null): DatabaseUrl? {
  if (containsPlaceholders(url)) return null
  val match = sqlitePrefixRegex.find(url) ?: return null
  val name = url.substring(match.range.last + 1).substringBefore('?').ifEmpty { databaseName ?: ":memory:" }
  return EmbeddedDatabaseUrl(url.substring(0, match.range.last + 1), name)
}

/**
 * Sybase: jdbc:sybase:Tds:host:port[/database]; other forms are left to the common parser.
 */
fun parseSybaseUrl(url: String, databaseName: String? = null, host: String? = null, port: Int? = null): DatabaseUrl? {
  if (containsPlaceholders(url)) return null
  val groups = sybaseTdsUrlPattern.find(url.trim())?.groups ?: return null
  return SybaseDatabaseUrl(host ?: getHost(groups) ?: return null, port ?: getPort(groups),
                           groups["database"]?.value?.takeIf { it.isNotEmpty() } ?: databaseName)
}

/**
 * HSQLDB: a server URL (jdbc:hsqldb:hsql://host[:port]/database, hsqls, http, https) or an embedded
 * one (jdbc:hsqldb:[mem:|file:|res:]name).
 */
fun parseHsqldbUrl(url: String, databaseName: String? = null): DatabaseUrl? {
  if (containsPlaceholders(url)) return null
  val prefix = Regex("""(jdbc|r2dbc):hsqldb:""").find(url) ?: return null
  val rest = url.substring(prefix.range.last + 1).substringBefore(';')
  if (rest.contains("://")) return parseToCommonDatabaseUrl(url.substringBefore(';'), databaseName)
  val mode = listOf("mem:", "file:", "res:").firstOrNull { rest.startsWith(it) } ?: ""
  val name = rest.removePrefix(mode).ifEmpty { databaseName } ?: return null
  return EmbeddedDatabaseUrl(url.substring(0, prefix.range.last + 1) + mode, name)
}

/**
 * Derby: a network URL (jdbc:derby://host[:port]/database[;attributes]) or an embedded one
 * (jdbc:derby:[memory:|directory:]name[;attributes]).
 */
fun parseDerbyUrl(url: String, databaseName: String? = null, host: String? = null, port: Int? = null): DatabaseUrl? {
  if (containsPlaceholders(url)) return null
  val prefix = Regex("""(jdbc|r2dbc):derby:""").find(url) ?: return null
  val rest = url.substring(prefix.range.last + 1).substringBefore(';')
  if (rest.startsWith("//")) return parseToCommonDatabaseUrl(url.substringBefore(';'), databaseName, host, port)
  val mode = listOf("memory:", "directory:").firstOrNull { rest.startsWith(it) } ?: ""
  val name = rest.removePrefix(mode).ifEmpty { databaseName } ?: return null
  return EmbeddedDatabaseUrl(url.substring(0, prefix.range.last + 1) + mode, name)
}

/**
 * SQL Server: jdbc:sqlserver://host[\instance][:port][;databaseName=database;...], or the jTDS form
 * jdbc:jtds:sqlserver://host[:port][/database][;...].
 */
fun parseSqlServerUrl(url: String, databaseName: String? = null, host: String? = null, port: Int? = null): DatabaseUrl? {
  if (containsPlaceholders(url)) return null
  val groups = sqlServerUrlPattern.find(url.trim())?.groups ?: return null
  val fromProperties = groups["properties"]?.value.orEmpty().split(';')
    .map { it.split('=', limit = 2) }
    .firstOrNull { it.size == 2 && (it[0].equals("databaseName", true) || it[0].equals("database", true)) }
    ?.get(1)
  val database = groups["database"]?.value?.takeIf { it.isNotEmpty() } ?: fromProperties?.takeIf { it.isNotEmpty() } ?: databaseName
  return SqlServerDatabaseUrl(host ?: getHost(groups) ?: return null, groups["instance"]?.value, port ?: getPort(groups), database)
}

/**
 * The host a URL pattern matched, if any.
 */
internal fun getHost(groups: MatchGroupCollection): String? = groups["host"]?.value?.takeIf { it.isNotEmpty() }

/**
 * The port a URL pattern matched, with or without the colon before it.
 */
internal fun getPort(groups: MatchGroupCollection): Int? = groups["port"]?.value?.removePrefix(":")?.toIntOrNull()

/**
 * The database part an Oracle URL pattern matched, with the ':' (SID) or '/' (service) before it.
 */
internal fun getDatabase(groups: MatchGroupCollection): String? = groups["databaseName"]?.value?.takeIf { it.length > 1 }

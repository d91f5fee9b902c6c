/*
 * Parses Oracle thin URLs with a regex into OracleServiceUrl, splitting the trailing database part
 * into a SID or a service name. URLs without "thin" go through the common parser, which supplies
 * host, port and database name, and that database name becomes the service.
 */
package com.intellij.persistence.database.config.impl.urlParser

import com.intellij.persistence.database.containsPlaceholders

/**
 * Begins with the named-group marker, so it becomes the databaseName group only when wrapped in
 * parentheses inside the pattern below.
 */
private const val ORACLE_DATABASE_NAME = """?<databaseName>(:|/)[A-Za-z0-9-_.]+"""

private val oracleUrlPattern =
  Regex("""(r2dbc|jdbc):oracle:thin:([^@:/]+/[^@]*)?(@)?(//)?(?<host>[A-Za-z0-9-.\\]+)(?<port>:[0-9]+)?($ORACLE_DATABASE_NAME)?""")

internal fun parseOracleUrl(
  url: String,
  databaseName: String? = null,
  host: String? = null,
  port: Int? = null,
): DatabaseUrl? {
  if (containsPlaceholders(url)) return null
  return if (url.contains("thin")) {
    parse(url, host, port, databaseName)
  }
  else {
    parseToCommonDatabaseUrl(url, databaseName, host, port)?.let { OracleServiceUrl(it.host, it.port, it.databaseName, null) }
  }
}

private fun parse(url: String, host: String?, port: Int?, databaseName: String?): DatabaseUrl? {
  val result = oracleUrlPattern.find(url) ?: return null
  val groups = result.groups
  val currentHost = host ?: getHost(groups) ?: return null
  val currentPort = port ?: getPort(groups)
  // A host or port passed in overrides the URL, but a database found in the URL wins over the
  // databaseName argument.
  val database = getDatabase(groups) ?: databaseName
  // a ':' prefix denotes a SID, anything else is treated as a service name
  val service = if (database != null && !database.startsWith(":")) database.removePrefix("/") else null
  // E.g. ":ORCL" gives sid "ORCL", while "/orclpdb" gives service "orclpdb".
  val sid = if (database != null && database.startsWith(":")) database.removePrefix(":") else null
  return OracleServiceUrl(currentHost, currentPort, service, sid)
}

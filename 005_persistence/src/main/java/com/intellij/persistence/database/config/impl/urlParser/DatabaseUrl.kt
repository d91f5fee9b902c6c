package com.intellij.persistence.database.config.impl.urlParser

/**
 * A JDBC URL as recognized: it can be written back as the URL the data source dialog takes, and
 * names the data source it describes.
 */
abstract class DatabaseUrl {
  abstract fun toDbDialogUrl(): String

  abstract fun dataSourceItemName(): String
}

/**
 * A server URL of the common form scheme://host[:port][/database], e.g. jdbc:postgresql://db:5432/shop.
 */
data class CommonDatabaseUrl(val scheme: String, val host: String, val port: Int?, val databaseName: String?) : DatabaseUrl() {
  override fun toDbDialogUrl(): String = buildString {
    append(scheme).append("://").append(host)
    if (port != null) append(":").append(port)
    append("/")
    if (databaseName != null) append(databaseName)
  }

  override fun dataSourceItemName(): String = if (databaseName.isNullOrEmpty()) host else "$databaseName@$host"
}

/**
 * A SQL Server URL: jdbc:sqlserver://host[\instance][:port][;databaseName=database].
 */
data class SqlServerDatabaseUrl(val host: String, val instance: String?, val port: Int?, val databaseName: String?) : DatabaseUrl() {
  override fun toDbDialogUrl(): String = buildString {
    append("jdbc:sqlserver://").append(host)
    if (instance != null) append("\\").append(instance)
    if (port != null) append(":").append(port)
    if (databaseName != null) append(";databaseName=").append(databaseName)
  }

  override fun dataSourceItemName(): String = if (databaseName.isNullOrEmpty()) host else "$databaseName@$host"
}

/**
 * A Sybase URL of the jConnect form: jdbc:sybase:Tds:host:port[/database].
 */
data class SybaseDatabaseUrl(val host: String, val port: Int?, val databaseName: String?) : DatabaseUrl() {
  override fun toDbDialogUrl(): String = buildString {
    append("jdbc:sybase:Tds:").append(host)
    if (port != null) append(":").append(port)
    if (databaseName != null) append("/").append(databaseName)
  }

  override fun dataSourceItemName(): String = if (databaseName.isNullOrEmpty()) host else "$databaseName@$host"
}

/**
 * An embedded database: a file, a folder or an in-memory name after its prefix, e.g. jdbc:h2:mem: and
 * test, or jdbc:sqlite: and /data/app.db.
 */
data class EmbeddedDatabaseUrl(val prefix: String, val databaseName: String) : DatabaseUrl() {
  override fun toDbDialogUrl(): String = prefix + databaseName

  /**
   * The file name of the database, without the folders before it.
   */
  override fun dataSourceItemName(): String = databaseName.substringAfterLast('/').substringAfterLast('\\').ifEmpty { databaseName }
}

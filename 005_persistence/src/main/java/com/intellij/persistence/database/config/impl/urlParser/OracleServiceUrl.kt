package com.intellij.persistence.database.config.impl.urlParser

/**
 * Holds a parsed Oracle thin connection target and turns it back into a URL and a display name. It
 * uses the SID form when sid is set and the service form otherwise.
 */
internal data class OracleServiceUrl(val host: String, val port: Int?, val service: String?, val sid: String?) : DatabaseUrl() {
  override fun toDbDialogUrl(): String {
    return if (sid == null) {
      buildString {
        append("jdbc:oracle:thin:@//").append(host)
        if (port != null) {
          append(":").append(port)
        }
        if (service != null) {
          append("/").append(service.removePrefix("/"))
        }
      }
    }
    else {
      // For example, host "db", port 1521 and sid "ORCL" give "jdbc:oracle:thin:@db:1521:ORCL".
      buildString {
        append("jdbc:oracle:thin:@").append(host)
        if (port != null) {
          append(":").append(port)
        }
        append(":").append(sid)
      }
    }
  }

  override fun dataSourceItemName(): String {
    val databaseOrSid = sid ?: service
    return if (databaseOrSid != null) "$databaseOrSid@$host" else "oracle-service"
  }
}

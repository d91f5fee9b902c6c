package com.intellij.persistence.database.config.impl.urlParser

/**
 * The database vendors a URL is recognized as. A vendor's name in a URL names it; the first in this
 * order wins, so vendors whose names may be part of other text (H2) come last.
 */
enum class DatabaseType {
  ORACLE, POSTGRESQL, MYSQL, MARIADB, SQLSERVER, SYBASE, DB2, HSQLDB, DERBY, SQLITE, H2
}

/**
 * A vendor's JDBC driver class and a URL to start from.
 */
class DatabaseDriverSample(private val myDriverClass: String, private val mySampleUrl: String) {
  fun getDriverClass(): String = myDriverClass

  fun getSampleUrl(): String = mySampleUrl
}

private val driverSamples = mapOf(
  DatabaseType.ORACLE to DatabaseDriverSample("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@localhost:1521:XE"),
  DatabaseType.POSTGRESQL to DatabaseDriverSample("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/postgres"),
  DatabaseType.MYSQL to DatabaseDriverSample("com.mysql.cj.jdbc.Driver", "jdbc:mysql://localhost:3306/mysql"),
  DatabaseType.MARIADB to DatabaseDriverSample("org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost:3306/mysql"),
  DatabaseType.SQLSERVER to DatabaseDriverSample("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://localhost:1433;databaseName=master"),
  DatabaseType.SYBASE to DatabaseDriverSample("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sybase://localhost:5000/master"),
  DatabaseType.DB2 to DatabaseDriverSample("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://localhost:50000/SAMPLE"),
  DatabaseType.HSQLDB to DatabaseDriverSample("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:test"),
  DatabaseType.DERBY to DatabaseDriverSample("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:test;create=true"),
  DatabaseType.SQLITE to DatabaseDriverSample("org.sqlite.JDBC", "jdbc:sqlite:test.db"),
  DatabaseType.H2 to DatabaseDriverSample("org.h2.Driver", "jdbc:h2:mem:test"),
)

fun findDatabaseDriver(type: DatabaseType): DatabaseDriverSample? = driverSamples[type]

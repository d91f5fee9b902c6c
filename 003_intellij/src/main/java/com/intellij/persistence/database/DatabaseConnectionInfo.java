package com.intellij.persistence.database;

/**
 * A data source that connects over JDBC.
 */
public interface DatabaseConnectionInfo extends DataSourceInfo {
  String getDriverClass();

  String getUrl();

  String getUsername();

  String getPassword();
}

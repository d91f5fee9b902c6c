package com.intellij.persistence.database.autoconfig;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * The connection settings of a database as a framework or a file describes them; a JDBC mapping
 * turns them into a JDBC URL. Each setting is null when not given.
 */
public interface DataSourceConfiguration {
  @Nullable
  String getDatabase();

  @Nullable
  String getHost();

  @Nullable
  String getPort();

  @Nullable
  String getUserName();

  @Nullable
  String getPassword();

  @Nullable
  String getOption(String key);

  /**
   * The folder that relative database paths are read against.
   */
  @Nullable
  VirtualFile getApplicationRoot();
}

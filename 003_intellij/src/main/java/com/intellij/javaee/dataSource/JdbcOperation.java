package com.intellij.javaee.dataSource;

import com.intellij.openapi.progress.ProgressIndicator;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

/**
 * Work done on an open connection of a data source.
 */
public interface JdbcOperation<T> {
  T perform(@NotNull Connection connection, @NotNull ProgressIndicator indicator) throws Exception;
}

/*
 * Callback pair a JdbcEngine calls around running a query, given the engine and query text.
 */
package com.intellij.persistence.database.console;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public interface JdbcEngineListener extends EventListener {

  void beforeExecute(@NotNull JdbcEngine engine, @NotNull String query);

  void afterExecute(@NotNull JdbcEngine engine, @NotNull String query);

}

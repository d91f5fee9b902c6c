/*
 * Declares how a source of tabular data starts a load that streams its results to a
 * TabularDataHandler, reporting through an ActionCallback, and how it exposes its OutputHandler.
 */
package com.intellij.persistence.run;

import com.intellij.openapi.util.ActionCallback;

import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public interface TabularDataAccessor {
  @Deprecated
  Future<?> loadData(final String rawQueryText,
                     final int maxRowCount,
                     final boolean preserveColumnOrder,
                     final TabularDataHandler handler,
                     final ActionCallback callback, @Nullable final Object source);

  OutputHandler getOutputHandler();
}

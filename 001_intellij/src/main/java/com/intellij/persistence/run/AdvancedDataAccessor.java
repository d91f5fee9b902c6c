package com.intellij.persistence.run;

import com.intellij.openapi.util.ActionCallback;

import java.util.concurrent.Future;

/**
 * A data accessor that runs the queries of a request one after another, asking the request for
 * each next query and for the handler of each result set.
 */
public interface AdvancedDataAccessor extends TabularDataAccessor {
  Future<?> executeRequest(QueryExecuteRequest request, ActionCallback callback);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

/** Feeds the results for the query parameters to the consumer; false stops the search. */
public interface QueryExecutor<Result, Param> {
  boolean execute(Param queryParameters, Processor<Result> consumer);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.util.List;

/** A query that runs its executors in turn on the same parameters. */
public class ExecutorsQuery<Result, Parameter> extends AbstractQuery<Result> {
  private final Parameter myParameters;
  private final List<? extends QueryExecutor<Result, Parameter>> myExecutors;

  public ExecutorsQuery(Parameter params, List<? extends QueryExecutor<Result, Parameter>> executors) {
    myParameters = params;
    myExecutors = executors;
  }

  @Override
  protected boolean processResults(Processor<Result> consumer) {
    for (QueryExecutor<Result, Parameter> executor : myExecutors) {
      if (!executor.execute(myParameters, consumer)) return false;
    }
    return true;
  }
}

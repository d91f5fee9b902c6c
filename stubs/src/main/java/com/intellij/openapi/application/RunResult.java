// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

/** A finished run: its result, or what it threw. */
public class RunResult<T> extends Result<T> {
  private Throwable myThrowable;

  public RunResult() {
  }

  public T getResultObject() {
    return myResult;
  }

  public void setThrowable(Throwable throwable) {
    myThrowable = throwable;
  }

  public Throwable getThrowable() {
    return myThrowable;
  }

  public boolean hasException() {
    return myThrowable != null;
  }

  /** Throws what the run threw, as a RuntimeException when it was checked. */
  public RunResult<T> throwException() {
    if (myThrowable instanceof RuntimeException) throw (RuntimeException)myThrowable;
    if (myThrowable instanceof Error) throw (Error)myThrowable;
    if (myThrowable != null) throw new RuntimeException(myThrowable);
    return this;
  }
}

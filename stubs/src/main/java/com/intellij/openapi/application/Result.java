// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

/** The result a write or command action sets while it runs. */
public class Result<T> {
  protected T myResult;

  public final void setResult(T result) {
    myResult = result;
  }

  public T getResultObject() {
    return myResult;
  }
}

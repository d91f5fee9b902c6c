// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;

/** An ActionCallback that carries a result when done. */
public class AsyncResult<T> extends ActionCallback {
  private T myResult;

  public AsyncResult<T> setDone(T result) {
    myResult = result;
    setDone();
    return this;
  }

  public AsyncResult<T> doWhenDone(final Consumer<T> consumer) {
    doWhenDone(() -> consumer.consume(myResult));
    return this;
  }

  public T getResult() {
    return myResult;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.concurrency;

import java.util.concurrent.*;

/** A Future whose value is set by hand. */
public class FutureResult<T> implements Future<T> {
  private final CountDownLatch myLatch = new CountDownLatch(1);
  private volatile T myValue;
  private volatile Throwable myError;

  public synchronized void set(T result) {
    if (myLatch.getCount() == 0) return;
    myValue = result;
    myLatch.countDown();
  }

  public synchronized void setException(Throwable e) {
    if (myLatch.getCount() == 0) return;
    myError = e;
    myLatch.countDown();
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    return myLatch.getCount() == 0;
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    myLatch.await();
    if (myError != null) throw new ExecutionException(myError);
    return myValue;
  }

  @Override
  public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    if (!myLatch.await(timeout, unit)) throw new TimeoutException();
    if (myError != null) throw new ExecutionException(myError);
    return myValue;
  }
}

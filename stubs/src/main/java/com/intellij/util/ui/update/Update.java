// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.update;

import java.util.Arrays;

/** A unit of work for a {@link MergingUpdateQueue}; equal updates (same identity) stand for one another. */
public abstract class Update implements ComparableObject, Runnable {
  private final Object[] myEqualityObjects;
  private final int myPriority;
  private volatile boolean myProcessed;
  private volatile boolean myRejected;

  public Update(Object identity) {
    this(identity, 999);
  }

  public Update(Object identity, int priority) {
    myEqualityObjects = new Object[]{identity};
    myPriority = priority;
  }

  public int getPriority() {
    return myPriority;
  }

  /** Whether this update makes the given (earlier) one needless, so that only this one runs. */
  public boolean canEat(Update update) {
    return false;
  }

  public boolean isExpired() {
    return false;
  }

  public boolean isProcessed() {
    return myProcessed;
  }

  public void setProcessed() {
    myProcessed = true;
  }

  public boolean isRejected() {
    return myRejected;
  }

  public void setRejected() {
    myRejected = true;
  }

  @Override
  public Object[] getEqualityObjects() {
    return myEqualityObjects;
  }

  @Override
  public final boolean equals(Object obj) {
    return obj instanceof Update && obj.getClass() == getClass() && Arrays.equals(myEqualityObjects, ((Update)obj).myEqualityObjects);
  }

  @Override
  public final int hashCode() {
    return Arrays.hashCode(myEqualityObjects);
  }

  @Override
  public String toString() {
    return getClass().getName() + Arrays.toString(myEqualityObjects);
  }
}

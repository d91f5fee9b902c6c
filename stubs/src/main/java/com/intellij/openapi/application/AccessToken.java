// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

/** A held read or write lock, let go by finish(). */
public abstract class AccessToken {
  public static final AccessToken EMPTY_ACCESS_TOKEN = new AccessToken() {
    @Override
    public void finish() {
    }
  };

  public abstract void finish();
}

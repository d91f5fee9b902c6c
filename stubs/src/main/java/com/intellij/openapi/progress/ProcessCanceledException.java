// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.progress;

/** Thrown where a cancelled progress is checked; it ends the work that was cancelled. */
public class ProcessCanceledException extends RuntimeException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(Throwable cause) {
    super(cause);
  }
}

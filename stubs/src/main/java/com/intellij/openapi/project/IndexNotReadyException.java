// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.project;

/** Thrown by index queries while indexes are being built; the stand-in never is in that state. */
public class IndexNotReadyException extends RuntimeException {
  public IndexNotReadyException() {
    super("Indexes are being built");
  }
}

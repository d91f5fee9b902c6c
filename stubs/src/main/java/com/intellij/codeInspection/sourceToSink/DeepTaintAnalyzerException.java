// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection.sourceToSink;

/** Thrown when a string's sources go further than the analysis follows. */
public class DeepTaintAnalyzerException extends RuntimeException {
  public DeepTaintAnalyzerException() {
    super("too complex to analyze");
  }
}

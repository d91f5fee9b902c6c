// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.completion;

/** The kinds of completion. */
public enum CompletionType {
  BASIC, SMART, CLASS_NAME
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection;

/** How a problem is highlighted. */
public enum ProblemHighlightType {
  GENERIC_ERROR_OR_WARNING, GENERIC_ERROR, WARNING, WEAK_WARNING, INFORMATION, LIKE_UNUSED_SYMBOL
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

/** Takes the annotations an annotator makes for an element. */
public interface AnnotationHolder {
  @NotNull
  AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message);

  /** An annotation without a message (only colours). */
  @NotNull
  AnnotationBuilder newSilentAnnotation(@NotNull HighlightSeverity severity);
}

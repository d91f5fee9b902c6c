// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One highlighted range that an annotator made: its severity, message (none when silent) and colours. */
public class Annotation {
  private final TextRange myRange;
  private final HighlightSeverity mySeverity;
  private final String myMessage;
  private final TextAttributesKey myTextAttributes;

  /**
   * Unlike the platform's annotation, this one keeps no tooltip, quick fixes or gutter icon, only
   * the range, severity, message and colours.
   */
  public Annotation(@NotNull TextRange range, @NotNull HighlightSeverity severity, @Nullable String message,
                    @Nullable TextAttributesKey textAttributes) {
    myRange = range;
    mySeverity = severity;
    myMessage = message;
    myTextAttributes = textAttributes;
  }

  public int getStartOffset() {
    return myRange.getStartOffset();
  }

  public int getEndOffset() {
    return myRange.getEndOffset();
  }

  @NotNull
  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  @Nullable
  public String getMessage() {
    return myMessage;
  }

  @Nullable
  public TextAttributesKey getTextAttributes() {
    return myTextAttributes;
  }

  @Override
  public String toString() {
    return mySeverity + " " + myRange + (myMessage == null ? "" : " '" + myMessage + "'") +
           (myTextAttributes == null ? "" : " " + myTextAttributes);
  }
}

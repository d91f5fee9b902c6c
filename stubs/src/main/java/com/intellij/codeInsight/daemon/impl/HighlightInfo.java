// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A range to highlight, of a kind (colours, severity), with an optional description. */
public class HighlightInfo implements Segment {
  public final int startOffset;
  public final int endOffset;
  public final HighlightInfoType type;
  private final HighlightSeverity mySeverity;
  private final String myDescription;
  private final TextAttributes myForcedAttributes;
  private final TextAttributesKey myForcedAttributesKey;

  private HighlightInfo(HighlightInfoType type, HighlightSeverity severity, int start, int end, String description,
                        TextAttributes forcedAttributes, TextAttributesKey forcedKey) {
    this.type = type;
    mySeverity = severity;
    startOffset = start;
    endOffset = end;
    myDescription = description;
    myForcedAttributes = forcedAttributes;
    myForcedAttributesKey = forcedKey;
  }

  @NotNull
  public static Builder newHighlightInfo(@NotNull HighlightInfoType type) {
    return new Builder(type);
  }

  @Override
  public int getStartOffset() {
    return startOffset;
  }

  @Override
  public int getEndOffset() {
    return endOffset;
  }

  @NotNull
  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  /** The colours in the scheme: forced ones, else the forced key's, else the type's key's. */
  @Nullable
  public TextAttributes getTextAttributes(@Nullable PsiElement element, @Nullable EditorColorsScheme scheme) {
    if (myForcedAttributes != null) return myForcedAttributes;
    TextAttributesKey key = myForcedAttributesKey != null ? myForcedAttributesKey : type.getAttributesKey();
    // With no scheme this stub gives null, whereas the platform falls back to the global colour
    // scheme.
    if (key == null || scheme == null) return null;
    return scheme.getAttributes(key);
  }

  @Override
  public String toString() {
    return "HighlightInfo(" + startOffset + "," + endOffset + ", " + mySeverity + (myDescription == null ? "" : ", '" + myDescription + "'") + ")";
  }

  public static class Builder {
    private final HighlightInfoType myType;
    private HighlightSeverity mySeverity;
    private int myStart = -1;
    private int myEnd = -1;
    private String myDescription;
    private TextAttributes myAttributes;
    private TextAttributesKey myAttributesKey;

    Builder(HighlightInfoType type) {
      myType = type;
    }

    public Builder range(int start, int end) {
      myStart = start;
      myEnd = end;
      return this;
    }

    public Builder range(@NotNull TextRange range) {
      return range(range.getStartOffset(), range.getEndOffset());
    }

    public Builder range(@NotNull PsiElement element) {
      return range(element.getTextRange());
    }

    public Builder severity(@NotNull HighlightSeverity severity) {
      mySeverity = severity;
      return this;
    }

    public Builder description(String description) {
      myDescription = description;
      return this;
    }

    /**
     * Only the description is set: this stub keeps no tooltip, whereas the platform's builder also
     * stores the text, escaped, as the tooltip.
     */
    public Builder descriptionAndTooltip(String description) {
      return description(description);
    }

    public Builder textAttributes(@NotNull TextAttributes attributes) {
      myAttributes = attributes;
      return this;
    }

    public Builder textAttributes(@NotNull TextAttributesKey key) {
      myAttributesKey = key;
      return this;
    }

    /** The info; null for a kind of highlighting that is switched off (none is, here). */
    @Nullable
    public HighlightInfo create() {
      return createUnconditionally();
    }

    @NotNull
    public HighlightInfo createUnconditionally() {
      if (myStart < 0 || myEnd < myStart) throw new IllegalStateException("no valid range: " + myStart + ".." + myEnd);
      HighlightSeverity severity = mySeverity != null ? mySeverity : myType.getSeverity(null);
      return new HighlightInfo(myType, severity, myStart, myEnd, myDescription, myAttributes, myAttributesKey);
    }
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Set;

/** A range that can be folded, for a node; the fold is updated when its dependencies change. */
public class FoldingDescriptor {
  public static final FoldingDescriptor[] EMPTY_ARRAY = new FoldingDescriptor[0];

  private final ASTNode myElement;
  private final TextRange myRange;
  private String myPlaceholderText;

  public FoldingDescriptor(@NotNull ASTNode node, @NotNull TextRange range) {
    myElement = node;
    myRange = range;
  }

  public FoldingDescriptor(@NotNull PsiElement element, @NotNull TextRange range) {
    this(element.getNode(), range);
  }

  @NotNull
  public ASTNode getElement() {
    return myElement;
  }

  @NotNull
  public TextRange getRange() {
    return myRange;
  }

  @NotNull
  public Set<Object> getDependencies() {
    return Collections.emptySet();
  }

  /** The text shown for the folded range, when the descriptor has its own (else the builder gives it). */
  @Nullable
  public String getPlaceholderText() {
    return myPlaceholderText;
  }

  public void setPlaceholderText(@Nullable String placeholderText) {
    myPlaceholderText = placeholderText;
  }

  @Override
  public String toString() {
    return myRange + " for " + myElement;
  }
}

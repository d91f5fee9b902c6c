// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A folding builder that works on elements; a quick pass may give fewer regions. */
public abstract class FoldingBuilderEx implements FoldingBuilder {
  @NotNull
  public abstract FoldingDescriptor[] buildFoldRegions(@NotNull PsiElement root, @NotNull Document document, boolean quick);

  @NotNull
  @Override
  public final FoldingDescriptor[] buildFoldRegions(@NotNull ASTNode node, @NotNull Document document) {
    return buildFoldRegions(node.getPsi(), document, false);
  }

  @Nullable
  public String getPlaceholderText(@NotNull ASTNode node, @NotNull TextRange range) {
    return getPlaceholderText(node);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A node of a file's syntax tree: a token (leaf) or a composite of nodes. */
public interface ASTNode extends UserDataHolder {
  ASTNode[] EMPTY_ARRAY = new ASTNode[0];

  @NotNull
  IElementType getElementType();

  @NotNull
  String getText();

  @NotNull
  CharSequence getChars();

  /** The start offset in the file. */
  int getStartOffset();

  int getTextLength();

  TextRange getTextRange();

  ASTNode getTreeParent();

  ASTNode getFirstChildNode();

  ASTNode getLastChildNode();

  ASTNode getTreeNext();

  ASTNode getTreePrev();

  /** The children, of the given types only when a filter is given. */
  @NotNull
  ASTNode[] getChildren(@Nullable TokenSet filter);

  void addChild(@NotNull ASTNode child);

  /** Adds a child before the anchor, or last when the anchor is null. */
  void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore);

  void removeChild(@NotNull ASTNode child);

  /** Removes the children from the first up to, not including, the one that stays (null: to the end). */
  void removeRange(@NotNull ASTNode firstNodeToRemove, @Nullable ASTNode firstNodeToKeep);

  void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild);

  /** Moves the siblings from firstChild up to, not including, firstChildToNotAdd here, before the anchor. */
  void addChildren(@NotNull ASTNode firstChild, @Nullable ASTNode firstChildToNotAdd, @Nullable ASTNode anchorBefore);

  /** A deep copy, not in any tree. */
  @NotNull
  ASTNode copyElement();

  /** The leaf at an offset relative to this node's start. */
  @Nullable
  ASTNode findLeafElementAt(int offset);

  @Nullable
  ASTNode findChildByType(@NotNull IElementType type);

  @Nullable
  ASTNode findChildByType(@NotNull TokenSet typesSet);

  PsiElement getPsi();

  <T extends PsiElement> T getPsi(@NotNull Class<T> clazz);
}

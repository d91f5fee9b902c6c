// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a syntax tree, linked to its parent and siblings. Offsets and lengths are cached and
 * recomputed after any tree anywhere changes.
 */
public abstract class TreeElement extends UserDataHolderBase implements ASTNode {
  /** Counts changes of all trees; cached offsets and lengths hold for one value of it. */
  static volatile long ourModificationCount;

  private final IElementType myType;
  CompositeElement myParent;
  TreeElement myNext;
  TreeElement myPrev;
  private int myOffsetInParent;
  private long myOffsetStamp = -1;

  protected TreeElement(@NotNull IElementType type) {
    myType = type;
  }

  @NotNull
  @Override
  public IElementType getElementType() {
    return myType;
  }

  @Override
  public CompositeElement getTreeParent() {
    return myParent;
  }

  @Override
  public TreeElement getTreeNext() {
    return myNext;
  }

  @Override
  public TreeElement getTreePrev() {
    return myPrev;
  }

  /** The offset from the parent's start. */
  public int getStartOffsetInParent() {
    if (myParent == null) return 0;
    long stamp = ourModificationCount;
    if (myOffsetStamp != stamp) {
      int offset = 0;
      for (TreeElement child = myParent.getFirstChildNode(); child != null; child = child.myNext) {
        child.myOffsetInParent = offset;
        child.myOffsetStamp = stamp;
        offset += child.getTextLength();
      }
    }
    return myOffsetInParent;
  }

  @Override
  public int getStartOffset() {
    int offset = 0;
    for (TreeElement e = this; e.myParent != null; e = e.myParent) offset += e.getStartOffsetInParent();
    return offset;
  }

  @Override
  public TextRange getTextRange() {
    int start = getStartOffset();
    return new TextRange(start, start + getTextLength());
  }

  /** The root of the tree this node is in. */
  @NotNull
  public TreeElement getRoot() {
    TreeElement e = this;
    while (e.myParent != null) e = e.myParent;
    return e;
  }

  /** The file's root node, or null while this node is in no file's tree. */
  @Nullable
  public FileElement getFileElement() {
    TreeElement root = getRoot();
    return root instanceof FileElement ? (FileElement)root : null;
  }

  @Override
  public ASTNode findChildByType(@NotNull IElementType type) {
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) return child;
    }
    return null;
  }

  @Override
  public ASTNode findChildByType(@NotNull TokenSet typesSet) {
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (typesSet.contains(child.getElementType())) return child;
    }
    return null;
  }

  @Override
  public <T extends PsiElement> T getPsi(@NotNull Class<T> clazz) {
    PsiElement psi = getPsi();
    return clazz.isInstance(psi) ? clazz.cast(psi) : null;
  }

  @NotNull
  @Override
  public abstract TreeElement copyElement();

  /** Called after this node's subtree changed: cached values go, and the file hears of it. */
  protected static void changed(@NotNull TreeElement changedParent) {
    ourModificationCount++;
    for (TreeElement e = changedParent; e != null; e = e.myParent) {
      if (e instanceof CompositeElement) ((CompositeElement)e).dropCaches();
    }
    FileElement file = changedParent.getFileElement();
    if (file != null) file.subtreeChanged(changedParent);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myType + ")";
  }
}

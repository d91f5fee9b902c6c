// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A node with children; its element is made by the language's parser definition. */
public class CompositeElement extends TreeElement {
  private TreeElement myFirstChild;
  private TreeElement myLastChild;
  private int myCachedLength = -1;
  private PsiElement myWrapper;

  public CompositeElement(@NotNull IElementType type) {
    super(type);
  }

  @Override
  public TreeElement getFirstChildNode() {
    return myFirstChild;
  }

  @Override
  public TreeElement getLastChildNode() {
    return myLastChild;
  }

  void dropCaches() {
    myCachedLength = -1;
  }

  @Override
  public int getTextLength() {
    int length = myCachedLength;
    if (length < 0) {
      length = 0;
      for (TreeElement child = myFirstChild; child != null; child = child.myNext) length += child.getTextLength();
      myCachedLength = length;
    }
    return length;
  }

  @NotNull
  @Override
  public String getText() {
    StringBuilder sb = new StringBuilder(getTextLength());
    appendText(this, sb);
    return sb.toString();
  }

  private static void appendText(TreeElement node, StringBuilder sb) {
    if (node instanceof LeafElement) {
      sb.append(((LeafElement)node).getChars());
      return;
    }
    for (TreeElement child = ((CompositeElement)node).myFirstChild; child != null; child = child.myNext) appendText(child, sb);
  }

  @NotNull
  @Override
  public CharSequence getChars() {
    return getText();
  }

  @NotNull
  @Override
  public ASTNode[] getChildren(@Nullable TokenSet filter) {
    List<ASTNode> result = new ArrayList<>();
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) {
      if (filter == null || filter.contains(child.getElementType())) result.add(child);
    }
    return result.toArray(ASTNode.EMPTY_ARRAY);
  }

  @Override
  public ASTNode findLeafElementAt(int offset) {
    if (offset < 0) return null;
    TreeElement node = this;
    while (node instanceof CompositeElement) {
      TreeElement found = null;
      for (TreeElement child = ((CompositeElement)node).myFirstChild; child != null; child = child.myNext) {
        int length = child.getTextLength();
        if (offset < length) {
          found = child;
          break;
        }
        offset -= length;
      }
      if (found == null) return null;
      node = found;
    }
    return node;
  }

  // ---- changes

  /** Links a child in before the anchor (or last), without telling anybody. */
  public void rawAddChild(@NotNull TreeElement child, @Nullable TreeElement anchorBefore) {
    if (child.myParent != null) child.myParent.rawRemoveChild(child);
    child.myParent = this;
    if (anchorBefore == null) {
      child.myPrev = myLastChild;
      child.myNext = null;
      if (myLastChild != null) myLastChild.myNext = child;
      else myFirstChild = child;
      myLastChild = child;
    }
    else {
      if (anchorBefore.myParent != this) throw new IllegalArgumentException("anchor is not a child of " + this);
      child.myNext = anchorBefore;
      child.myPrev = anchorBefore.myPrev;
      if (anchorBefore.myPrev != null) anchorBefore.myPrev.myNext = child;
      else myFirstChild = child;
      anchorBefore.myPrev = child;
    }
    dropCaches();
  }

  void rawRemoveChild(@NotNull TreeElement child) {
    if (child.myParent != this) throw new IllegalArgumentException(child + " is not a child of " + this);
    if (child.myPrev != null) child.myPrev.myNext = child.myNext;
    else myFirstChild = child.myNext;
    if (child.myNext != null) child.myNext.myPrev = child.myPrev;
    else myLastChild = child.myPrev;
    child.myParent = null;
    child.myNext = child.myPrev = null;
    dropCaches();
  }

  @Override
  public void addChild(@NotNull ASTNode child) {
    addChild(child, null);
  }

  @Override
  public void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore) {
    TreeElement oldParent = ((TreeElement)child).myParent;
    rawAddChild((TreeElement)child, (TreeElement)anchorBefore);
    if (oldParent != null && oldParent != this) changed(oldParent);
    changed(this);
  }

  @Override
  public void removeChild(@NotNull ASTNode child) {
    rawRemoveChild((TreeElement)child);
    changed(this);
  }

  @Override
  public void removeRange(@NotNull ASTNode firstNodeToRemove, @Nullable ASTNode firstNodeToKeep) {
    TreeElement child = (TreeElement)firstNodeToRemove;
    while (child != null && child != firstNodeToKeep) {
      TreeElement next = child.myNext;
      rawRemoveChild(child);
      child = next;
    }
    changed(this);
  }

  @Override
  public void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
    TreeElement old = (TreeElement)oldChild;
    TreeElement next = old.myNext;
    rawRemoveChild(old);
    rawAddChild((TreeElement)newChild, next);
    changed(this);
  }

  @Override
  public void addChildren(@NotNull ASTNode firstChild, @Nullable ASTNode firstChildToNotAdd, @Nullable ASTNode anchorBefore) {
    TreeElement child = (TreeElement)firstChild;
    CompositeElement oldParent = child.myParent;
    while (child != null && child != firstChildToNotAdd) {
      TreeElement next = child.myNext;
      rawAddChild(child, (TreeElement)anchorBefore);
      child = next;
    }
    if (oldParent != null && oldParent != this) changed(oldParent);
    changed(this);
  }

  @NotNull
  @Override
  public CompositeElement copyElement() {
    CompositeElement copy = createCopy();
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) copy.rawAddChild(child.copyElement(), null);
    return copy;
  }

  /** An empty node of the same kind. */
  protected CompositeElement createCopy() {
    return new CompositeElement(getElementType());
  }

  // ---- the element

  @Override
  public synchronized PsiElement getPsi() {
    if (myWrapper == null) myWrapper = createPsi();
    return myWrapper;
  }

  protected PsiElement createPsi() {
    if (getElementType() == TokenType.ERROR_ELEMENT) return new PsiErrorElementImpl(this, this instanceof ErrorElement ? ((ErrorElement)this).getErrorDescription() : "");
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getElementType().getLanguage());
    PsiElement psi = definition == null ? null : definition.createElement(this);
    return psi != null ? psi : new ASTWrapperPsiElement(this);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.DummyHolder;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** An element of a syntax tree: everything comes from its node. */
public abstract class ASTDelegatePsiElement extends PsiElementBase {
  @NotNull
  @Override
  public abstract ASTNode getNode();

  private TreeElement treeNode() {
    return (TreeElement)getNode();
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return getNode().getElementType().getLanguage();
  }

  @Override
  public PsiElement getParent() {
    ASTNode parent = getNode().getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  /** The elements of the composite children (tokens are left out; the sibling walk has them). */
  @NotNull
  @Override
  public PsiElement[] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof CompositeElement) result.add(child.getPsi());
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getFirstChild() {
    ASTNode child = getNode().getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public PsiElement getLastChild() {
    ASTNode child = getNode().getLastChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public PsiElement getNextSibling() {
    ASTNode next = getNode().getTreeNext();
    return next == null ? null : next.getPsi();
  }

  @Override
  public PsiElement getPrevSibling() {
    ASTNode prev = getNode().getTreePrev();
    return prev == null ? null : prev.getPsi();
  }

  @Override
  public PsiFile getContainingFile() {
    TreeElement root = treeNode().getRoot();
    PsiElement psi = root instanceof FileElement ? root.getPsi() : null;
    return psi instanceof PsiFile ? (PsiFile)psi : null;
  }

  @NotNull
  @Override
  public Project getProject() {
    PsiFile file = getContainingFile();
    if (file == null) throw new PsiInvalidElementAccessException(this, "element is in no file");
    return file.getProject();
  }

  @Override
  public PsiManager getManager() {
    PsiFile file = getContainingFile();
    return file == null ? null : file.getManager();
  }

  @Override
  public TextRange getTextRange() {
    return getNode().getTextRange();
  }

  @Override
  public int getStartOffsetInParent() {
    return treeNode().getStartOffsetInParent();
  }

  @Override
  public int getTextLength() {
    return getNode().getTextLength();
  }

  @Override
  public String getText() {
    return getNode().getText();
  }

  @Override
  public boolean textMatches(@NotNull CharSequence text) {
    return getNode().getText().contentEquals(text);
  }

  @Override
  public int getTextOffset() {
    return getNode().getStartOffset();
  }

  @Nullable
  @Override
  public PsiElement findElementAt(int offset) {
    ASTNode leaf = getNode().findLeafElementAt(offset);
    return leaf == null ? null : leaf.getPsi();
  }

  /** A copy in a holder of its own, so it still knows its project. */
  @Override
  public PsiElement copy() {
    TreeElement copy = treeNode().copyElement();
    PsiFile file = getContainingFile();
    if (file != null) new DummyHolder(file.getManager(), copy, this);
    return copy.getPsi();
  }

  @Override
  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    return addBefore(element, null);
  }

  @Override
  public PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    ASTNode copy = copyOf(element);
    getNode().addChild(copy, anchor == null ? null : anchor.getNode());
    return copy.getPsi();
  }

  @Override
  public PsiElement addAfter(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    ASTNode copy = copyOf(element);
    ASTNode before = anchor == null ? getNode().getFirstChildNode() : anchor.getNode().getTreeNext();
    getNode().addChild(copy, before);
    return copy.getPsi();
  }

  /**
   * This stub takes the node out of its parent without first checking that the element is
   * writable, unlike the platform, which makes that check before deleting.
   */
  @Override
  public void delete() throws IncorrectOperationException {
    ASTNode parent = getNode().getTreeParent();
    if (parent == null) throw new IncorrectOperationException("cannot delete a root: " + this);
    parent.removeChild(getNode());
  }

  @Override
  public PsiElement replace(@NotNull PsiElement newElement) throws IncorrectOperationException {
    ASTNode parent = getNode().getTreeParent();
    if (parent == null) throw new IncorrectOperationException("cannot replace a root: " + this);
    ASTNode copy = copyOf(newElement);
    parent.replaceChild(getNode(), copy);
    return copy.getPsi();
  }

  private static ASTNode copyOf(PsiElement element) {
    ASTNode node = element.getNode();
    if (node == null) throw new IncorrectOperationException("element has no tree node: " + element);
    return node.copyElement();
  }

  /** Valid while its node is in the current tree of a valid file. */
  @Override
  public boolean isValid() {
    TreeElement root = treeNode().getRoot();
    return root instanceof FileElement && ((FileElement)root).isValid();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getNode().getElementType() + ")";
  }
}

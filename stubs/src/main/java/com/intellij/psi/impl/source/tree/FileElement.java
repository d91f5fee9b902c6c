// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/** The root node of a file's tree; its element is the file. */
public class FileElement extends CompositeElement {
  private PsiFileImpl myFile;

  public FileElement(@NotNull IElementType type) {
    super(type);
  }

  public void setPsi(@NotNull PsiFileImpl file) {
    myFile = file;
  }

  @Override
  protected PsiElement createPsi() {
    return myFile;
  }

  @Override
  public synchronized PsiElement getPsi() {
    return myFile;
  }

  @Override
  protected CompositeElement createCopy() {
    return new FileElement(getElementType());
  }

  /** Whether this is still the tree of its file (a file read anew gets a new tree). */
  public boolean isValid() {
    return myFile != null && myFile.isValid() && myFile.getTreeElementIfParsed() == this;
  }

  void subtreeChanged(@NotNull TreeElement changedParent) {
    if (myFile != null) myFile.treeChanged(changedParent);
  }
}

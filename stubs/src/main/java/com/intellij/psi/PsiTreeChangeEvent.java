// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

import java.util.EventObject;

/** A change of a tree: the file, the parent under which it happened, and the child concerned. */
public class PsiTreeChangeEvent extends EventObject {
  private final PsiFile myFile;
  private final PsiElement myParent;
  private final PsiElement myChild;

  public PsiTreeChangeEvent(PsiManager manager, @Nullable PsiFile file, @Nullable PsiElement parent, @Nullable PsiElement child) {
    super(manager);
    myFile = file;
    myParent = parent;
    myChild = child;
  }

  @Nullable
  public PsiFile getFile() {
    return myFile;
  }

  @Nullable
  public PsiElement getParent() {
    return myParent;
  }

  @Nullable
  public PsiElement getChild() {
    return myChild;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An element of a program's tree: a file, a node of its syntax tree, or an element outside any file. */
public interface PsiElement extends UserDataHolder, Iconable {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  @NotNull
  Project getProject();

  @NotNull
  Language getLanguage();

  PsiManager getManager();

  @NotNull
  PsiElement[] getChildren();

  PsiElement getParent();

  PsiElement getFirstChild();

  PsiElement getLastChild();

  PsiElement getNextSibling();

  PsiElement getPrevSibling();

  PsiFile getContainingFile();

  /** The range in the containing file (for a file, 0 to its length). */
  TextRange getTextRange();

  int getStartOffsetInParent();

  int getTextLength();

  /** The leaf at an offset relative to this element's start. */
  @Nullable
  PsiElement findElementAt(int offset);

  @Nullable
  PsiReference findReferenceAt(int offset);

  /** Where the element's name or identity starts in the file; its start by default. */
  int getTextOffset();

  String getText();

  @NotNull
  PsiElement getNavigationElement();

  PsiElement getOriginalElement();

  boolean textMatches(@NotNull CharSequence text);

  void accept(@NotNull PsiElementVisitor visitor);

  void acceptChildren(@NotNull PsiElementVisitor visitor);

  PsiElement copy();

  PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException;

  PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException;

  PsiElement addAfter(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException;

  void delete() throws IncorrectOperationException;

  PsiElement replace(@NotNull PsiElement newElement) throws IncorrectOperationException;

  boolean isValid();

  boolean isWritable();

  @Nullable
  PsiReference getReference();

  @NotNull
  PsiReference[] getReferences();

  boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, @Nullable PsiElement lastParent,
                              @NotNull PsiElement place);

  PsiElement getContext();

  boolean isPhysical();

  ASTNode getNode();
}

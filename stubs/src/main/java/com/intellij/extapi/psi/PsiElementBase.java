// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.impl.SharedPsiElementImplUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of elements: what can be told from the parent and the children alone. Elements of a
 * syntax tree get the rest from {@link ASTDelegatePsiElement}.
 */
public abstract class PsiElementBase extends ElementBase implements PsiElement, NavigationItem {
  @NotNull
  @Override
  public Project getProject() {
    PsiElement parent = getParent();
    if (parent == null) throw new PsiInvalidElementAccessException(this, "element without a parent has no project");
    return parent.getProject();
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return Language.ANY;
  }

  @Override
  public PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  @NotNull
  @Override
  public PsiElement[] getChildren() {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public PsiElement getFirstChild() {
    PsiElement[] children = getChildren();
    return children.length == 0 ? null : children[0];
  }

  @Override
  public PsiElement getLastChild() {
    PsiElement[] children = getChildren();
    return children.length == 0 ? null : children[children.length - 1];
  }

  @Override
  public PsiElement getNextSibling() {
    return SharedPsiElementImplUtil.getNextSibling(this);
  }

  @Override
  public PsiElement getPrevSibling() {
    return SharedPsiElementImplUtil.getPrevSibling(this);
  }

  /**
   * In this stub an element without a parent gets null here, unlike the platform's PsiElementBase,
   * which throws PsiInvalidElementAccessException for such an element.
   */
  @Override
  public PsiFile getContainingFile() {
    PsiElement parent = getParent();
    return parent == null ? null : parent.getContainingFile();
  }

  @Override
  public TextRange getTextRange() {
    return null;
  }

  @Override
  public int getStartOffsetInParent() {
    TextRange range = getTextRange();
    PsiElement parent = getParent();
    TextRange parentRange = parent == null ? null : parent.getTextRange();
    return range == null || parentRange == null ? -1 : range.getStartOffset() - parentRange.getStartOffset();
  }

  @Override
  public int getTextLength() {
    String text = getText();
    return text == null ? 0 : text.length();
  }

  @Nullable
  @Override
  public PsiElement findElementAt(int offset) {
    return null;
  }

  @Nullable
  @Override
  public PsiReference findReferenceAt(int offset) {
    return SharedPsiElementImplUtil.findReferenceAt(this, offset);
  }

  @Override
  public int getTextOffset() {
    TextRange range = getTextRange();
    return range == null ? -1 : range.getStartOffset();
  }

  @Override
  public String getText() {
    return null;
  }

  @NotNull
  @Override
  public PsiElement getNavigationElement() {
    return this;
  }

  @Override
  public PsiElement getOriginalElement() {
    return this;
  }

  @Override
  public boolean textMatches(@NotNull CharSequence text) {
    String myText = getText();
    return myText != null && myText.contentEquals(text);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  @Override
  public void acceptChildren(@NotNull PsiElementVisitor visitor) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) child.accept(visitor);
  }

  /**
   * Copying always throws IncorrectOperationException in this stub, unlike the platform's
   * PsiElementBase, which returns a clone of the element.
   */
  @Override
  public PsiElement copy() {
    throw new IncorrectOperationException("cannot copy " + this);
  }

  @Override
  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException("cannot add to " + this);
  }

  @Override
  public PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    throw new IncorrectOperationException("cannot add to " + this);
  }

  @Override
  public PsiElement addAfter(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    throw new IncorrectOperationException("cannot add to " + this);
  }

  @Override
  public void delete() throws IncorrectOperationException {
    throw new IncorrectOperationException("cannot delete " + this);
  }

  @Override
  public PsiElement replace(@NotNull PsiElement newElement) throws IncorrectOperationException {
    throw new IncorrectOperationException("cannot replace " + this);
  }

  /** Valid while the parent is; an element without a parent is valid. */
  @Override
  public boolean isValid() {
    PsiElement parent = getParent();
    return parent == null || parent.isValid();
  }

  @Override
  public boolean isWritable() {
    PsiFile file = getContainingFile();
    return file == null || file == this || file.isWritable();
  }

  @Nullable
  @Override
  public PsiReference getReference() {
    return null;
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    PsiReference reference = getReference();
    return reference == null ? PsiReference.EMPTY_ARRAY : new PsiReference[]{reference};
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, @Nullable PsiElement lastParent,
                                     @NotNull PsiElement place) {
    return true;
  }

  @Override
  public PsiElement getContext() {
    return getParent();
  }

  @Override
  public boolean isPhysical() {
    PsiFile file = getContainingFile();
    return file == null || file == this || file.isPhysical();
  }

  @Override
  public ASTNode getNode() {
    return null;
  }

  @Nullable
  @Override
  public String getName() {
    return null;
  }

  @Nullable
  @Override
  public ItemPresentation getPresentation() {
    return null;
  }

  /** Opens the element's file in an editor at the element. */
  @Override
  public void navigate(boolean requestFocus) {
    PsiElement target = getNavigationElement();
    PsiFile file = target.getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    if (virtualFile == null) return;
    new OpenFileDescriptor(getProject(), virtualFile, Math.max(0, target.getTextOffset())).navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() {
    PsiFile file = getNavigationElement().getContainingFile();
    return file != null && file.getVirtualFile() != null;
  }

  @Override
  public boolean canNavigateToSource() {
    return canNavigate();
  }
}

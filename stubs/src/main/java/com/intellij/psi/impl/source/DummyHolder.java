// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Holds elements that are in no file (copies), so they still know their project and language; its context is where they came from. */
public class DummyHolder extends PsiFileImpl {
  /**
   * The holder inherits PsiFileImpl's validity with no virtual file, so in this stub it stays
   * valid after its context becomes invalid; the platform's holder becomes invalid together with
   * its context.
   */
  private final PsiElement myContext;
  private final Language myLanguage;
  private final FileElement myTree;

  public DummyHolder(@NotNull PsiManager manager, @NotNull TreeElement content, @Nullable PsiElement context) {
    super(new SingleRootFileViewProvider(manager, new LightVirtualFile("DummyHolder", content.getElementType().getLanguage(), ""), false,
                                         content.getElementType().getLanguage()), TokenType.DUMMY_HOLDER);
    myContext = context;
    myLanguage = context != null ? context.getLanguage() : content.getElementType().getLanguage();
    myTree = new FileElement(TokenType.DUMMY_HOLDER);
    myTree.rawAddChild(content, null);
    myTree.setPsi(this);
  }

  @NotNull
  @Override
  protected FileElement createTree(@NotNull CharSequence text) {
    return myTree;
  }

  @NotNull
  @Override
  public synchronized FileElement getTreeElement() {
    return myTree;
  }

  @Nullable
  @Override
  public synchronized FileElement getTreeElementIfParsed() {
    return myTree;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return null;
  }

  @NotNull
  @Override
  public String getName() {
    return "DummyHolder";
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return myLanguage;
  }

  @Override
  public PsiElement getContext() {
    return myContext;
  }

  @Override
  public boolean isPhysical() {
    return false;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;

/** Files made from text are kept by the tree manager under their virtual files, so their documents find them. */
public class PsiFileFactoryImpl extends PsiFileFactory {
  private final PsiManager myManager;

  public PsiFileFactoryImpl(@NotNull PsiManager manager) {
    myManager = manager;
  }

  @Override
  public PsiFile createFileFromText(@NotNull String name, @NotNull Language language, @NotNull CharSequence text) {
    LightVirtualFile file = new LightVirtualFile(name, language, text);
    return create(file, language);
  }

  @Override
  public PsiFile createFileFromText(@NotNull String name, @NotNull FileType fileType, @NotNull CharSequence text) {
    LightVirtualFile file = new LightVirtualFile(name, fileType, text);
    return create(file, fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : StdLanguages.TEXT);
  }

  private PsiFile create(LightVirtualFile file, Language language) {
    PsiFile psiFile = ((PsiManagerImpl)myManager).createFile(new SingleRootFileViewProvider(myManager, file, false, language));
    if (psiFile != null) ((PsiManagerImpl)myManager).registerFile(file, psiFile);
    return psiFile;
  }
}

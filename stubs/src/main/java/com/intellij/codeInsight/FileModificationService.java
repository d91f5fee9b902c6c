// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/** Asks whether elements may be changed: all their files must be writable. */
public class FileModificationService {
  private static final FileModificationService ourInstance = new FileModificationService();

  public static FileModificationService getInstance() {
    return ourInstance;
  }

  public boolean preparePsiElementsForWrite(@NotNull Collection<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      if (element == null) continue;
      PsiFile file = element.getContainingFile();
      if (file != null ? !file.isWritable() : !element.isWritable()) return false;
    }
    return true;
  }

  public boolean prepareFileForWrite(PsiFile file) {
    return file == null || file.isWritable();
  }
}

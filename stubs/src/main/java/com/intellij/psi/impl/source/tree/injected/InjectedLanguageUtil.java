// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Text and elements of injected files. */
public class InjectedLanguageUtil {
  /** The file's text from the start of one element (null: the file's start) to the start of another (null: the file's end). */
  @NotNull
  public static String getUnescapedText(@NotNull PsiFile file, @Nullable PsiElement startElement, @Nullable PsiElement endElement) {
    String text = file.getText();
    int start = startElement == null ? 0 : startElement.getTextRange().getStartOffset();
    int end = endElement == null ? text.length() : endElement.getTextRange().getStartOffset();
    return text.substring(start, Math.max(start, end));
  }

  @Nullable
  public static PsiElement findElementAtNoCommit(@NotNull PsiFile file, int offset) {
    return file.findElementAt(offset);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where completion was asked for. The position is the leaf at the caret in a copy of the file in
 * which a dummy identifier was typed at the caret; the original file is the one being edited.
 */
public class CompletionParameters {
  private final PsiElement myPosition;
  private final PsiFile myOriginalFile;
  private final CompletionType myCompletionType;
  private final int myOffset;
  private final int myInvocationCount;
  private final Editor myEditor;

  public CompletionParameters(@NotNull PsiElement position, @NotNull PsiFile originalFile, @NotNull CompletionType completionType,
                              int offset, int invocationCount, @Nullable Editor editor) {
    myPosition = position;
    myOriginalFile = originalFile;
    myCompletionType = completionType;
    myOffset = offset;
    myInvocationCount = invocationCount;
    myEditor = editor;
  }

  @NotNull
  public PsiElement getPosition() {
    return myPosition;
  }

  @NotNull
  public PsiFile getOriginalFile() {
    return myOriginalFile;
  }

  /** The leaf at the caret in the original file. */
  @Nullable
  public PsiElement getOriginalPosition() {
    return myOriginalFile.findElementAt(myOffset);
  }

  @NotNull
  public CompletionType getCompletionType() {
    return myCompletionType;
  }

  /** The caret offset in the original file. */
  public int getOffset() {
    return myOffset;
  }

  public int getInvocationCount() {
    return myInvocationCount;
  }

  public Editor getEditor() {
    return myEditor;
  }
}

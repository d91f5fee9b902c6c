// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.editorActions.smartEnter;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import org.jetbrains.annotations.NotNull;

/** Completes a statement on Complete Current Statement; its helpers serve typing handlers too. */
public abstract class SmartEnterProcessor {
  /** Brings the editor's document into its file's tree. */
  public static void commitDocument(@NotNull Editor editor) {
    if (editor.getProject() != null) PsiDocumentManager.getInstance(editor.getProject()).commitDocument(editor.getDocument());
  }
}

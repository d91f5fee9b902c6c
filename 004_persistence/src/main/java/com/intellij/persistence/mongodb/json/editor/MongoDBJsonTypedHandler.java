package com.intellij.persistence.mongodb.json.editor;

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.mongodb.json.MongoDBJsonLanguage;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Typing in MongoDB JSON files (extension point typedHandler): a closing quote may move out of the
 * string, and an opened object, array or string that starts a value followed by another one gets
 * the comma between them.
 */
public class MongoDBJsonTypedHandler extends TypedHandlerDelegate {
  @NotNull
  @Override
  public Result beforeCharTyped(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, @NotNull FileType fileType) {
    if (file.getLanguage() instanceof MongoDBJsonLanguage) {
      MongoDBJsonTypedHandlerKt.handleMoveOutsideQuotes(c, editor, file);
    }
    return Result.CONTINUE;
  }

  @NotNull
  @Override
  public Result charTyped(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    if (file.getLanguage() instanceof MongoDBJsonLanguage) {
      MongoDBJsonTypedHandlerKt.processMongoPairedBracesComma(c, editor, file);
    }
    return Result.CONTINUE;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A highlighting pass over a document; it is skipped once the document changed since it was made. */
public abstract class TextEditorHighlightingPass implements HighlightingPass {
  public static final TextEditorHighlightingPass[] EMPTY_ARRAY = new TextEditorHighlightingPass[0];

  @NotNull
  protected final Project myProject;
  @Nullable
  protected final Document myDocument;
  protected final boolean myRunIntentionPassAfter;
  private final long myInitialStamp;
  private int myId;
  private EditorColorsScheme myColorsScheme;

  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document, boolean runIntentionPassAfter) {
    myProject = project;
    myDocument = document;
    myRunIntentionPassAfter = runIntentionPassAfter;
    myInitialStamp = document == null ? 0 : document.getModificationStamp();
  }

  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document) {
    this(project, document, true);
  }

  @Override
  public final void collectInformation(@NotNull ProgressIndicator progress) {
    if (!isValid()) return;
    doCollectInformation(progress);
  }

  @Override
  public final void applyInformationToEditor() {
    if (!isValid()) return;
    doApplyInformationToEditor();
  }

  public abstract void doCollectInformation(@NotNull ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  /**
   * Checks only that the project is live and the document stamp is unchanged; the platform's pass
   * is also invalid once the project's PSI modification count has moved since the pass was made.
   */
  protected boolean isValid() {
    return !myProject.isDisposed() && (myDocument == null || myDocument.getModificationStamp() == myInitialStamp);
  }

  public final int getId() {
    return myId;
  }

  public final void setId(int id) {
    myId = id;
  }

  @NotNull
  public EditorColorsScheme getColorsScheme() {
    return myColorsScheme != null ? myColorsScheme : EditorColorsManager.getInstance().getGlobalScheme();
  }

  public void setColorsScheme(@Nullable EditorColorsScheme colorsScheme) {
    myColorsScheme = colorsScheme;
  }

  @Nullable
  public Document getDocument() {
    return myDocument;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes documents and editors, and keeps the editors until they are released. */
public abstract class EditorFactory {
  /**
   * Comes straight from EditorFactoryImpl here, while the platform looks the factory up as an
   * application service.
   */
  public static EditorFactory getInstance() {
    return EditorFactoryImpl.getInstanceImpl();
  }

  @NotNull
  public abstract Document createDocument(@NotNull CharSequence text);

  public abstract Editor createEditor(@NotNull Document document);

  public abstract Editor createEditor(@NotNull Document document, @Nullable Project project);

  public abstract Editor createEditor(@NotNull Document document, @Nullable Project project, @Nullable FileType fileType, boolean isViewer);

  public abstract Editor createViewer(@NotNull Document document);

  public abstract Editor createViewer(@NotNull Document document, @Nullable Project project);

  public abstract void releaseEditor(@NotNull Editor editor);

  @NotNull
  public abstract Editor[] getEditors(@NotNull Document document);

  @NotNull
  public abstract Editor[] getEditors(@NotNull Document document, @Nullable Project project);

  @NotNull
  public abstract Editor[] getAllEditors();

  public abstract void addEditorFactoryListener(@NotNull EditorFactoryListener listener, @NotNull Disposable parentDisposable);

  public abstract void refreshAllEditors();
}

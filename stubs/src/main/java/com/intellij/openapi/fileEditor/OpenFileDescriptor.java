// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;

/** A place in a file (an offset, or a line and column, or just the file) to open an editor at. */
public class OpenFileDescriptor implements Navigatable {
  private final Project myProject;
  private final VirtualFile myFile;
  /**
   * The offset stays a plain number, so it does not follow later edits to the document; the
   * IntelliJ Platform keeps it in a range marker that moves with the text.
   */
  private final int myOffset;
  private final int myLine;
  private final int myColumn;

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int offset) {
    this(project, file, -1, -1, offset);
  }

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int line, int column) {
    this(project, file, line, column, -1);
  }

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file) {
    this(project, file, -1, -1, -1);
  }

  private OpenFileDescriptor(Project project, VirtualFile file, int line, int column, int offset) {
    myProject = project;
    myFile = file;
    myLine = line;
    myColumn = column;
    myOffset = offset;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  public int getOffset() {
    return myOffset;
  }

  public int getLine() {
    return myLine;
  }

  public int getColumn() {
    return myColumn;
  }

  @Override
  public void navigate(boolean requestFocus) {
    if (!canNavigate()) throw new IllegalStateException("cannot navigate to " + myFile);
    FileEditorManager.getInstance(myProject).openEditor(this, requestFocus);
  }

  @Override
  public boolean canNavigate() {
    return myFile.isValid();
  }

  @Override
  public boolean canNavigateToSource() {
    return canNavigate();
  }

  /** Moves the editor's caret to the place and scrolls to it. */
  public void navigateIn(@NotNull Editor editor) {
    int offset;
    if (myOffset >= 0) offset = Math.min(myOffset, editor.getDocument().getTextLength());
    else if (myLine >= 0) offset = editor.logicalPositionToOffset(new LogicalPosition(myLine, Math.max(0, myColumn)));
    else return;
    editor.getSelectionModel().removeSelection();
    editor.getCaretModel().moveToOffset(offset);
    editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
  }

  @Override
  public String toString() {
    return "OpenFileDescriptor[" + myFile + (myOffset >= 0 ? ", offset " + myOffset : myLine >= 0 ? ", " + myLine + ":" + myColumn : "") + "]";
  }
}

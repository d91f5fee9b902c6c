// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/** Tells whether files may be written; a read-only file stays read-only (nothing is checked out here). */
public class ReadonlyStatusHandler {
  private static final ReadonlyStatusHandler ourInstance = new ReadonlyStatusHandler();

  /**
   * The project argument is ignored and every project shares one handler, unlike the platform,
   * where the handler is a per-project service.
   */
  public static ReadonlyStatusHandler getInstance(Project project) {
    return ourInstance;
  }

  public static boolean ensureFilesWritable(Project project, VirtualFile... files) {
    return !getInstance(project).ensureFilesWritable(files).hasReadonlyFiles();
  }

  public static boolean ensureDocumentWritable(Project project, Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    if (file == null) return document.isWritable();
    return ensureFilesWritable(project, file);
  }

  public OperationStatus ensureFilesWritable(VirtualFile... files) {
    List<VirtualFile> readOnly = new ArrayList<>();
    for (VirtualFile file : files) {
      if (file != null && !file.isWritable()) readOnly.add(file);
    }
    return new OperationStatus(readOnly.toArray(VirtualFile.EMPTY_ARRAY));
  }

  public static class OperationStatus {
    private final VirtualFile[] myReadonlyFiles;

    public OperationStatus(VirtualFile[] readonlyFiles) {
      myReadonlyFiles = readonlyFiles;
    }

    public VirtualFile[] getReadonlyFiles() {
      return myReadonlyFiles;
    }

    public boolean hasReadonlyFiles() {
      return myReadonlyFiles.length > 0;
    }

    public String getReadonlyFilesMessage() {
      StringBuilder sb = new StringBuilder("Read-only: ");
      for (VirtualFile f : myReadonlyFiles) sb.append(f.getPresentableUrl()).append(' ');
      return sb.toString().trim();
    }
  }
}

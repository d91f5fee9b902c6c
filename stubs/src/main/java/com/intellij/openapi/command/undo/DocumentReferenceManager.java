// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

/** Makes one reference per file (or per document without a file). */
public abstract class DocumentReferenceManager {
  public static DocumentReferenceManager getInstance() {
    return ApplicationManager.getApplication().getService(DocumentReferenceManager.class);
  }

  public abstract DocumentReference create(VirtualFile file);

  public abstract DocumentReference create(Document document);
}

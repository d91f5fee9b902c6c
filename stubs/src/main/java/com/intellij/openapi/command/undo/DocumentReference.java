// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

/** Stands for a document, by its file when it has one. */
public interface DocumentReference {
  DocumentReference[] EMPTY_ARRAY = new DocumentReference[0];

  Document getDocument();

  VirtualFile getFile();
}

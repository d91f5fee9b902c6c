// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.command.undo;

import java.util.Collection;

/** A file editor telling which documents its undo covers. */
public interface DocumentReferenceProvider {
  Collection<DocumentReference> getDocumentReferences();
}

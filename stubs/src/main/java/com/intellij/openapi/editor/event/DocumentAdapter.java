// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.event;

public abstract class DocumentAdapter implements DocumentListener {
  @Override
  public void beforeDocumentChange(DocumentEvent event) {
  }

  @Override
  public void documentChanged(DocumentEvent event) {
  }
}

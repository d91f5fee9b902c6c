// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;

import java.util.EventObject;

public class EditorFactoryEvent extends EventObject {
  private final Editor myEditor;

  public EditorFactoryEvent(EditorFactory factory, Editor editor) {
    super(factory);
    myEditor = editor;
  }

  public EditorFactory getFactory() {
    return (EditorFactory)getSource();
  }

  public Editor getEditor() {
    return myEditor;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.awt.event.MouseEvent;
import java.util.EventObject;

public class EditorMouseEvent extends EventObject {
  private final MouseEvent myMouseEvent;

  public EditorMouseEvent(Editor editor, MouseEvent mouseEvent) {
    super(editor);
    myMouseEvent = mouseEvent;
  }

  public Editor getEditor() {
    return (Editor)getSource();
  }

  public MouseEvent getMouseEvent() {
    return myMouseEvent;
  }

  public void consume() {
    myMouseEvent.consume();
  }

  public boolean isConsumed() {
    return myMouseEvent.isConsumed();
  }
}

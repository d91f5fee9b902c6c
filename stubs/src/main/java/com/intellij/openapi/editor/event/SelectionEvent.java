// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;

import java.util.EventObject;

public class SelectionEvent extends EventObject {
  private final TextRange myOldRange;
  private final TextRange myNewRange;

  public SelectionEvent(Editor editor, TextRange oldRange, TextRange newRange) {
    super(editor);
    myOldRange = oldRange;
    myNewRange = newRange;
  }

  public Editor getEditor() {
    return (Editor)getSource();
  }

  public TextRange getOldRange() {
    return myOldRange;
  }

  public TextRange getNewRange() {
    return myNewRange;
  }
}

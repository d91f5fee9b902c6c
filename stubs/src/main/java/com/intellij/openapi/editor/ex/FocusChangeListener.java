// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

import java.util.EventListener;

public interface FocusChangeListener extends EventListener {
  void focusGained(Editor editor);

  void focusLost(Editor editor);
}

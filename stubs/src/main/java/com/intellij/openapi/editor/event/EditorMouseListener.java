// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorMouseListener extends EventListener {
  default void mousePressed(EditorMouseEvent e) {
  }

  default void mouseClicked(EditorMouseEvent e) {
  }

  default void mouseReleased(EditorMouseEvent e) {
  }

  default void mouseEntered(EditorMouseEvent e) {
  }

  default void mouseExited(EditorMouseEvent e) {
  }
}

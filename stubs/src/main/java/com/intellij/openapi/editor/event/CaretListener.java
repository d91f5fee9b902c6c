// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface CaretListener extends EventListener {
  default void caretPositionChanged(CaretEvent e) {
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors;

import java.util.EventListener;

public interface EditorColorsListener extends EventListener {
  void globalSchemeChange(EditorColorsScheme scheme);
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl;
import com.intellij.util.messages.Topic;

/** Holds the global colour scheme and tells listeners when it changes. */
public abstract class EditorColorsManager {
  public static final Topic<EditorColorsListener> TOPIC = Topic.create("EditorColorsListener", EditorColorsListener.class);

  public static EditorColorsManager getInstance() {
    return EditorColorsManagerImpl.getInstanceImpl();
  }

  public abstract EditorColorsScheme getGlobalScheme();

  public abstract void setGlobalScheme(EditorColorsScheme scheme);

  public abstract void addEditorColorsListener(EditorColorsListener listener);

  public abstract void addEditorColorsListener(EditorColorsListener listener, Disposable disposable);

  public abstract void removeEditorColorsListener(EditorColorsListener listener);
}

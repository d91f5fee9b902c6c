// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.EditorColorsListener;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorColorsManagerImpl extends EditorColorsManager {
  /**
   * A single static instance serves every caller here, whereas the platform's manager is an
   * application service obtained from the application.
   */
  private static final EditorColorsManagerImpl ourInstance = new EditorColorsManagerImpl();

  private EditorColorsScheme myGlobalScheme = new EditorColorsSchemeImpl("Default");
  private final List<EditorColorsListener> myListeners = new CopyOnWriteArrayList<>();

  public static EditorColorsManagerImpl getInstanceImpl() {
    return ourInstance;
  }

  @Override
  public EditorColorsScheme getGlobalScheme() {
    return myGlobalScheme;
  }

  @Override
  public void setGlobalScheme(EditorColorsScheme scheme) {
    myGlobalScheme = scheme;
    for (EditorColorsListener listener : myListeners) listener.globalSchemeChange(scheme);
    if (ApplicationManager.getApplication() != null) {
      ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).globalSchemeChange(scheme);
    }
  }

  @Override
  public void addEditorColorsListener(EditorColorsListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addEditorColorsListener(EditorColorsListener listener, Disposable disposable) {
    myListeners.add(listener);
    Disposer.register(disposable, () -> myListeners.remove(listener));
  }

  @Override
  public void removeEditorColorsListener(EditorColorsListener listener) {
    myListeners.remove(listener);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import host.ComponentManagerImpl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The handlers of editor actions. The host's own handler of an action is the first of a chain; each
 * editorActionHandler extension wraps the one before it (its constructor gets it).
 */
public class EditorActionManager {
  public static final ExtensionPointName<EditorActionHandlerBean> EP_NAME = ExtensionPointName.create("com.intellij.editorActionHandler");
  private static final EditorActionManager ourInstance = new EditorActionManager();

  private final Map<String, EditorActionHandler> myHandlers = new HashMap<>();
  private boolean myExtensionsLoaded;

  /**
   * Escape is the only host handler here, enabled only with a selection and only removing it; the
   * platform has a handler for every editor action.
   */
  private EditorActionManager() {
    myHandlers.put("EditorEscape", new EditorActionHandler() {
      @Override
      public boolean isEnabled(Editor editor, DataContext dataContext) {
        return editor.getSelectionModel().hasSelection();
      }

      @Override
      public void execute(Editor editor, DataContext dataContext) {
        editor.getSelectionModel().removeSelection();
      }
    });
  }

  public static EditorActionManager getInstance() {
    return ourInstance;
  }

  public synchronized EditorActionHandler getActionHandler(String actionId) {
    loadExtensions();
    return myHandlers.get(actionId);
  }

  /** Puts a handler in place; returns the one it replaces. */
  public synchronized EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) {
    loadExtensions();
    return myHandlers.put(actionId, handler);
  }

  private void loadExtensions() {
    if (myExtensionsLoaded) return;
    myExtensionsLoaded = true;
    for (EditorActionHandlerBean bean : EP_NAME.getExtensions()) {
      // Null for any action but Escape, as no other host handler exists here.
      EditorActionHandler original = myHandlers.get(bean.action);
      try {
        Class<?> aClass = ComponentManagerImpl.loadClass(bean.implementationClass);
        EditorActionHandler handler;
        try {
          Constructor<?> constructor = aClass.getDeclaredConstructor(EditorActionHandler.class);
          constructor.setAccessible(true);
          handler = (EditorActionHandler)constructor.newInstance(original);
        }
        catch (NoSuchMethodException e) {
          Constructor<?> constructor = aClass.getDeclaredConstructor();
          constructor.setAccessible(true);
          handler = (EditorActionHandler)constructor.newInstance();
        }
        myHandlers.put(bean.action, handler);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create the editor action handler " + bean.implementationClass, e);
      }
    }
  }
}

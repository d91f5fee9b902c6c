// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import com.intellij.openapi.application.ApplicationManager;
import host.ComponentManagerImpl;

/** One registration of a per-language extension: the language id and the class that serves it. */
public class LanguageExtensionPoint<T> {
  /** The language id; "any" (or empty) for every language. */
  public String language;
  public String implementationClass;

  private T myInstance;

  @SuppressWarnings("unchecked")
  public synchronized T getInstance() {
    if (myInstance == null) {
      ComponentManagerImpl application = (ComponentManagerImpl)ApplicationManager.getApplication();
      myInstance = (T)application.instantiate(ComponentManagerImpl.loadClass(implementationClass));
    }
    return myInstance;
  }

  public boolean isForAnyLanguage() {
    return language == null || language.isEmpty() || "any".equalsIgnoreCase(language);
  }
}

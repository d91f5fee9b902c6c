// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.application.ApplicationManager;

/** The application's library tables: the stand-in has none with entries. */
public class LibraryTablesRegistrar {
  public static LibraryTablesRegistrar getInstance() {
    return ApplicationManager.getApplication().getService(LibraryTablesRegistrar.class);
  }
}

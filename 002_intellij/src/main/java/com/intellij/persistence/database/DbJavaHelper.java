/*
 * Abstract service whose single implementation is found through ServiceManager; callers use
 * getHelper() and then ask which libraries hold subclasses of a named class.
 */
package com.intellij.persistence.database;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.roots.libraries.Library;

import java.util.Collection;

public abstract class DbJavaHelper {

  public static DbJavaHelper getHelper() {
    return ServiceManager.getService(DbJavaHelper.class);
  }

  /**
   * Takes a fully qualified class name; the returned collection may be empty.
   */
  public abstract Collection<Library> getLibrariesWithSubClasses(String className);
}

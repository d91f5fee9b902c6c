// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml.highlighting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

/**
 * The project's cache of the problems found in XML models. This host runs no model checkers, so
 * the cache holds nothing; each drop counts as a modification, which the checked results depend on.
 */
public class DomElementAnnotationsManager implements ModificationTracker {
  private static final Key<DomElementAnnotationsManager> KEY = Key.create("DomElementAnnotationsManager");

  private volatile long myModificationCount;

  public static DomElementAnnotationsManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      DomElementAnnotationsManager manager = project.getUserData(KEY);
      if (manager == null) {
        manager = new DomElementAnnotationsManager();
        project.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  /** Forgets the cached problems, so the models are checked anew. */
  public void dropAnnotationsCache() {
    myModificationCount++;
  }

  @Override
  public long getModificationCount() {
    return myModificationCount;
  }
}

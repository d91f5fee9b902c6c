// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.facet;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Finds facets across a project's modules; tells when the facets of a type change. */
public class FacetFinder {
  private static final Key<FacetFinder> KEY = Key.create("FacetFinder");

  private final Map<FacetTypeId<?>, AtomicLong> myCounts = new ConcurrentHashMap<>();

  public static FacetFinder getInstance(@NotNull Project project) {
    synchronized (KEY) {
      FacetFinder finder = project.getUserData(KEY);
      if (finder == null) {
        finder = new FacetFinder();
        project.putUserData(KEY, finder);
      }
      return finder;
    }
  }

  /** Changes whenever a facet of the type is added to or removed from a module of the project. */
  @NotNull
  public <F extends Facet> ModificationTracker getAllFacetsOfTypeModificationTracker(@NotNull FacetTypeId<F> type) {
    AtomicLong count = myCounts.computeIfAbsent(type, t -> new AtomicLong());
    return count::get;
  }

  void facetsChanged(@NotNull FacetTypeId<?> type) {
    myCounts.computeIfAbsent(type, t -> new AtomicLong()).incrementAndGet();
  }
}

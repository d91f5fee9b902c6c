// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The facets of a module. Facets are added and removed through a modifiable model; its commit
 * counts as a change of the facets of each type it touched.
 */
public class FacetManager {
  private static final Key<FacetManager> KEY = Key.create("FacetManager");

  private final Module myModule;
  private final List<Facet> myFacets = new ArrayList<>();

  private FacetManager(Module module) {
    myModule = module;
  }

  public static FacetManager getInstance(@NotNull Module module) {
    synchronized (KEY) {
      FacetManager manager = module.getUserData(KEY);
      if (manager == null) {
        manager = new FacetManager(module);
        module.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  @NotNull
  public synchronized Facet[] getAllFacets() {
    return myFacets.toArray(new Facet[0]);
  }

  @NotNull
  public ModifiableFacetModel createModifiableModel() {
    return new ModifiableFacetModel();
  }

  /** Facets to add and remove, applied together by commit. */
  public class ModifiableFacetModel {
    private final List<Facet> myAdded = new ArrayList<>();
    private final List<Facet> myRemoved = new ArrayList<>();

    public void addFacet(@NotNull Facet facet) {
      myAdded.add(facet);
    }

    public void removeFacet(@NotNull Facet facet) {
      myRemoved.add(facet);
    }

    public void commit() {
      List<FacetTypeId<?>> changed = new ArrayList<>();
      synchronized (FacetManager.this) {
        for (Facet facet : myRemoved) {
          if (myFacets.remove(facet)) changed.add(facet.getTypeId());
        }
        for (Facet facet : myAdded) {
          if (facet.getModule() != myModule) throw new IllegalArgumentException(facet + " is of another module");
          myFacets.add(facet);
          changed.add(facet.getTypeId());
        }
      }
      myAdded.clear();
      myRemoved.clear();
      FacetFinder finder = FacetFinder.getInstance(myModule.getProject());
      for (FacetTypeId<?> typeId : changed) finder.facetsChanged(typeId);
    }
  }
}

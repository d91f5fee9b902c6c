// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

/** A facet of a module: a named piece of framework support of a type, with its configuration. */
public class Facet<C> extends UserDataHolderBase {
  private final FacetType<?> myType;
  private final Module myModule;
  private final String myName;
  private final C myConfiguration;

  public Facet(@NotNull FacetType<?> type, @NotNull Module module, @NotNull String name, C configuration) {
    myType = type;
    myModule = module;
    myName = name;
    myConfiguration = configuration;
  }

  @NotNull
  public FacetType<?> getType() {
    return myType;
  }

  @NotNull
  public FacetTypeId<?> getTypeId() {
    return myType.getId();
  }

  @NotNull
  public Module getModule() {
    return myModule;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public C getConfiguration() {
    return myConfiguration;
  }

  @Override
  public String toString() {
    return myName + " (" + myType.getPresentableName() + ")";
  }
}

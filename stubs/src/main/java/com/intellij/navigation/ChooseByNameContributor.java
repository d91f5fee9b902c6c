// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.navigation;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Gives Go to Symbol its names and the items under each name (extension point gotoSymbolContributor). */
public interface ChooseByNameContributor {
  ExtensionPointName<ChooseByNameContributor> SYMBOL_EP_NAME = ExtensionPointName.create("com.intellij.gotoSymbolContributor");

  @NotNull
  String[] getNames(Project project, boolean includeNonProjectItems);

  @NotNull
  NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems);
}

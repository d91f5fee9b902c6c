// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.diagram.presentation;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramCategory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What a diagram shows: its enabled categories. A copy of a builder's state keeps it as it was. */
public class DiagramState {
  private final Set<DiagramCategory> myEnabledCategories = new LinkedHashSet<>();

  public DiagramState() {
  }

  /** The builder's state as it is now. */
  public DiagramState(DiagramBuilder builder) {
    myEnabledCategories.addAll(List.of(builder.getPresentationModel().getPresentation().getEnabledCategories()));
  }

  public DiagramCategory[] getEnabledCategories() {
    return myEnabledCategories.toArray(new DiagramCategory[0]);
  }

  public boolean isCategoryEnabled(DiagramCategory category) {
    return myEnabledCategories.contains(category);
  }

  public void setCategoryEnabled(DiagramCategory category, boolean enabled) {
    if (enabled) myEnabledCategories.add(category);
    else myEnabledCategories.remove(category);
  }

  @Override
  public String toString() {
    return "DiagramState" + new ArrayList<>(myEnabledCategories);
  }
}

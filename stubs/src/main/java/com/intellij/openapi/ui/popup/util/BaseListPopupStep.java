// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A list step over given values: shown by toString, all selectable, choosing closes the popup. */
public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private String myTitle;
  private final List<T> myValues = new ArrayList<>();
  private final List<Icon> myIcons = new ArrayList<>();
  private int myDefaultOptionIndex = -1;

  public BaseListPopupStep() {
    this(null, Collections.emptyList());
  }

  public BaseListPopupStep(String title, List<? extends T> values) {
    this(title, values, Collections.emptyList());
  }

  @SafeVarargs
  public BaseListPopupStep(String title, T... values) {
    this(title, Arrays.asList(values));
  }

  public BaseListPopupStep(String title, List<? extends T> values, List<? extends Icon> icons) {
    init(title, values, icons);
  }

  protected final void init(String title, List<? extends T> values, List<? extends Icon> icons) {
    myTitle = title;
    myValues.clear();
    myValues.addAll(values);
    myIcons.clear();
    if (icons != null) myIcons.addAll(icons);
  }

  @Override
  public String getTitle() {
    return myTitle;
  }

  @Override
  public List<T> getValues() {
    return myValues;
  }

  @Override
  public PopupStep onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  @Override
  public boolean hasSubstep(T selectedValue) {
    return false;
  }

  @Override
  public void canceled() {
  }

  @Override
  public boolean isSpeedSearchEnabled() {
    return false;
  }

  @Override
  public boolean isAutoSelectionEnabled() {
    return false;
  }

  @Override
  public Runnable getFinalRunnable() {
    return null;
  }

  @Override
  public boolean isSelectable(T value) {
    return true;
  }

  @Override
  public Icon getIconFor(T value) {
    int index = myValues.indexOf(value);
    return index >= 0 && index < myIcons.size() ? myIcons.get(index) : null;
  }

  @Override
  public String getTextFor(T value) {
    return String.valueOf(value);
  }

  @Override
  public ListSeparator getSeparatorAbove(T value) {
    return null;
  }

  @Override
  public int getDefaultOptionIndex() {
    return myDefaultOptionIndex;
  }

  public void setDefaultOptionIndex(int index) {
    myDefaultOptionIndex = index;
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package org.intellij.plugins.intelliLang.inject.config;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** An injection: the language put into the places of a language support (such as "java" method parameters). */
public class BaseInjection {
  private final String mySupportId;
  private final String myInjectedLanguageId;
  private final List<InjectionPlace> myPlaces = new ArrayList<>();

  public BaseInjection(@NotNull String supportId, @NotNull String injectedLanguageId) {
    mySupportId = supportId;
    myInjectedLanguageId = injectedLanguageId;
  }

  @NotNull
  public String getSupportId() {
    return mySupportId;
  }

  @NotNull
  public String getInjectedLanguageId() {
    return myInjectedLanguageId;
  }

  @NotNull
  public InjectionPlace[] getInjectionPlaces() {
    return myPlaces.toArray(new InjectionPlace[0]);
  }

  public void addPlace(@NotNull InjectionPlace place) {
    myPlaces.add(place);
  }

  @Override
  public String toString() {
    return myInjectedLanguageId + " in " + mySupportId + " " + myPlaces;
  }
}

/*
 * Holds one immutable entry read from the properties resource. The key and type are always set,
 * while the default and description are null when the resource left them empty. toString returns
 * only the key, so wherever the object is turned into text, only the key name appears.
 */
package com.intellij.persistence.liquibase;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A key that liquibase.properties may set: its name, the kind of its value, its default and what it
 * does.
 */
public final class LiquibaseProperty {
  private final String myKey;
  private final String myType;
  private final String myDefaultValue;
  private final String myDescription;

  public LiquibaseProperty(@NotNull @NonNls String key,
                           @NotNull @NonNls String type,
                           @Nullable @NonNls String defaultValue,
                           @Nullable String description) {
    myKey = key;
    myType = type;
    myDefaultValue = defaultValue;
    myDescription = description;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @NotNull
  public String getType() {
    return myType;
  }

  @Nullable
  public String getDefaultValue() {
    return myDefaultValue;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @Override
  public String toString() {
    return myKey;
  }
}

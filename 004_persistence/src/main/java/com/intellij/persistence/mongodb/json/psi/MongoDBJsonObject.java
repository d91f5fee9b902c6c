package com.intellij.persistence.mongodb.json.psi;

import com.intellij.navigation.ItemPresentation;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * { key: value, ... }
 */
public interface MongoDBJsonObject extends MongoDBJsonContainer {
  @NotNull
  List<MongoDBJsonProperty> getPropertyList();

  /**
   * The first property of that name.
   */
  @Nullable
  MongoDBJsonProperty findProperty(@NotNull String name);

  @Nullable
  ItemPresentation getPresentation();
}

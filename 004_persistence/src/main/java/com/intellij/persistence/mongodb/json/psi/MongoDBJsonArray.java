/*
 * PSI view of an array node, giving access to the values it holds and to a presentation that may
 * be absent.
 */
package com.intellij.persistence.mongodb.json.psi;

import com.intellij.navigation.ItemPresentation;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * [ value, ... ]
 */
public interface MongoDBJsonArray extends MongoDBJsonContainer {
  @NotNull
  List<MongoDBJsonValue> getValueList();

  @Nullable
  ItemPresentation getPresentation();
}

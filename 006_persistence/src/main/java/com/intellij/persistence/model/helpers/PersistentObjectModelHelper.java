package com.intellij.persistence.model.helpers;

import com.intellij.persistence.model.PersistentAttribute;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The content of a persistent object.
 */
public interface PersistentObjectModelHelper {
  /**
   * The object's own attributes, inherited ones left out.
   */
  @NotNull
  List<? extends PersistentAttribute> getAttributes();
}

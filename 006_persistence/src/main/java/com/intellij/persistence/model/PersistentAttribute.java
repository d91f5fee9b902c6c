package com.intellij.persistence.model;

import com.intellij.psi.PsiMember;
import com.intellij.util.xml.GenericValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mapped field or property of a persistent object.
 */
public interface PersistentAttribute {
  @NotNull
  GenericValue<String> getName();

  /**
   * The field or getter the attribute is mapped on, if it resolves.
   */
  @Nullable
  PsiMember getPsiMember();
}

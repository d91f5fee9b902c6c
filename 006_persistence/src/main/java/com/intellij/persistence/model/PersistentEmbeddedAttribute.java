package com.intellij.persistence.model;

import com.intellij.psi.PsiClass;
import com.intellij.util.xml.GenericValue;

import org.jetbrains.annotations.NotNull;

/**
 * An attribute holding an embeddable (an embedded or an embedded-id attribute).
 */
public interface PersistentEmbeddedAttribute extends PersistentAttribute {
  /**
   * The embeddable class named by the mapping, if any.
   */
  @NotNull
  GenericValue<PsiClass> getTargetEmbeddableClass();
}

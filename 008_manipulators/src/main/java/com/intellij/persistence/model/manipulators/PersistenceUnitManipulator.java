/*
 * Declares a manipulator contract for a PersistencePackage subtype, extending
 * PersistenceManipulator with operations that take a mapping, a PsiClass, or connection settings.
 */
package com.intellij.persistence.model.manipulators;

import com.intellij.database.model.RawConnectionConfig;
import com.intellij.openapi.util.Pair;
import com.intellij.persistence.model.PersistenceMappings;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

public interface PersistenceUnitManipulator<T extends PersistencePackage> extends PersistenceManipulator<T> {

  /**
   * Unlike the connection method, this parameter carries no NotNull annotation.
   */
  void ensureMappingIncluded(PersistenceMappings mapping);

  /**
   * @param psiClass java class to be added
   */
  void ensureClassIncluded(PsiClass psiClass);

  /**
   * Both arguments are annotated NotNull, and options is passed as a pair of two strings.
   */
  void setConnectionProperties(@NotNull RawConnectionConfig config, @NotNull Pair<String, String> options);
}

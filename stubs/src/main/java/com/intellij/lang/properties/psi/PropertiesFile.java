// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties.psi;

import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** A properties file: its properties in file order. */
public interface PropertiesFile extends PsiFile {
  @NotNull
  List<IProperty> getProperties();

  /** The first property with that key, or null. */
  @Nullable
  IProperty findPropertyByKey(@NotNull String key);
}

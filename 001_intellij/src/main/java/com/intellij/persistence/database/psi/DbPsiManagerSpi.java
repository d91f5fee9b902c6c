package com.intellij.persistence.database.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.persistence.database.dialects.DatabaseDialect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a data source manager provides to the element tree: it is registered per project under
 * {@link #EP_NAME} and asked by the facade for its data sources.
 */
public abstract class DbPsiManagerSpi implements DbPsiManager {
  public static final ExtensionPointName<DbPsiManagerSpi> EP_NAME = ExtensionPointName.create("com.intellij.persistence.database.dbPsiManager");

  /** Tells when the elements built from the data source of the element must be built again. */
  @NotNull
  public abstract ModificationTracker getModificationTracker(@NotNull DbElement element);

  /** Whether the element still stands for one of this manager's data sources. */
  public abstract boolean isDataSourceElementValid(@NotNull DbDataSourceElement dataSource);

  /** The dialect of the data source, or null when it can't be told. */
  @Nullable
  public abstract DatabaseDialect getDatabaseDialect(@NotNull DbDataSourceElement dataSource);
}

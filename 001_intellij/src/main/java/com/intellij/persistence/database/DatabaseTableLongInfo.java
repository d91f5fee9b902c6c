package com.intellij.persistence.database;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table with its columns and keys.
 */
public interface DatabaseTableLongInfo extends DatabaseTableInfo {
  @NotNull
  List<? extends DatabaseColumnInfo> getColumns();

  @Nullable
  DatabaseTableKeyInfo getPrimaryKey();

  /** @return the keys of this table that reference other tables */
  @NotNull
  List<? extends DatabaseForeignKeyInfo> getForeignKeys();

  /** @return the keys of other tables that reference this one */
  @NotNull
  List<? extends DatabaseTableKeyInfo> getExportedKeys();

  @NotNull
  List<? extends DatabaseTableKeyInfo> getIndices();
}

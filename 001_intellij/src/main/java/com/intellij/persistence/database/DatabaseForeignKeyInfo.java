package com.intellij.persistence.database;

import org.jetbrains.annotations.Nullable;

/**
 * A foreign key: its columns reference the columns of another table, in the same order.
 */
public interface DatabaseForeignKeyInfo extends DatabaseTableKeyInfo {
  /** @return the referenced table when it is known, else null */
  @Nullable
  DatabaseTableLongInfo getRefTable();

  String getRefTableName();

  String getRefSchema();

  String getRefCatalog();

  String[] getRefColumnNames();

  RuleAction getUpdateRule();

  RuleAction getDeleteRule();

  Deferrability getDeferrability();

  /**
   * What happens to the referencing rows when the referenced row is updated or deleted.
   */
  enum RuleAction {
    CASCADE, RESTRICT, SET_NULL, NO_ACTION, SET_DEFAULT
  }

  enum Deferrability {
    INITIALLY_DEFERRED, INITIALLY_IMMEDIATE, NOT_DEFERRABLE
  }
}

/*
 * String keys for database features, grouped by dotted prefixes such as the console and
 * table-editor families.
 */
package com.intellij.persistence.database;

public interface DatabaseFeatures {
  String SCHEMA_DIFF = "db.diff";
  String TABLE_EDITOR = "db.table.editor";
  String CONSOLE = "db.console";

  String RUN_INTENTION = "db.console.execute";

  String EXECUTE_STATEMENT = "db.console.run.intention";
  String CSV_EDITOR = "db.table.editor.wrapper";
}

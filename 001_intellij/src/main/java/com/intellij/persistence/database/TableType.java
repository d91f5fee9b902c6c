package com.intellij.persistence.database;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kinds of objects that the JDBC metadata lists as tables; the order is the display order.
 */
public enum TableType {
  TABLE("table"),
  SYSTEM_TABLE("system table"),
  VIEW("view"),
  SYSTEM_VIEW("system view"),
  MATERIALIZED_VIEW("materialized view"),
  ALIAS("alias"),
  SYNONYM("synonym"),
  SEQUENCE("sequence"),
  INDEX("index");

  private final String myTitle;

  TableType(String title) {
    myTitle = title;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  /**
   * Maps a TABLE_TYPE value of the metadata to a kind, e.g. "BASE TABLE" or "GLOBAL TEMPORARY" to
   * TABLE and "SYSTEM VIEW" to SYSTEM_VIEW. Names no kind matches count as tables.
   */
  @NotNull
  public static TableType findByName(@Nullable String name) {
    if (name == null) return TABLE;
    String s = name.trim().toUpperCase(Locale.ENGLISH);
    for (TableType type : values()) {
      if (type.name().equals(s.replace(' ', '_'))) return type;
    }
    if (s.contains("SYSTEM") && s.contains("VIEW")) return SYSTEM_VIEW;
    if (s.contains("SYSTEM") && s.contains("TABLE")) return SYSTEM_TABLE;
    if (s.contains("VIEW")) return VIEW;
    if (s.contains("INDEX")) return INDEX;
    return TABLE;
  }

  public static boolean isTable(@Nullable TableType type) {
    return type == TABLE || type == SYSTEM_TABLE;
  }

  /**
   * Tables and the names that stand for a table (synonyms, aliases), whose rows can be read and
   * written like a table's.
   */
  public static boolean isTableExt(@Nullable TableType type) {
    return isTable(type) || type == SYNONYM || type == ALIAS;
  }

  public static boolean isView(@Nullable TableType type) {
    return type == VIEW || type == SYSTEM_VIEW || type == MATERIALIZED_VIEW;
  }

  public static boolean isIndex(@Nullable TableType type) {
    return type == INDEX;
  }
}

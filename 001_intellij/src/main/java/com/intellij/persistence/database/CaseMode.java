package com.intellij.persistence.database;

/**
 * How a database stores identifiers: folded to upper or lower case, kept in mixed case but
 * compared ignoring case, or kept exactly (case sensitive).
 */
public enum CaseMode {
  UPPER, LOWER, MIXED, EXACT
}

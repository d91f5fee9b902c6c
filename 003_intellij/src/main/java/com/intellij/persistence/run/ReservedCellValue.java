/*
 * Names three special cell values, each with a bracketed label for display and a bare SQL keyword.
 * The default branches are not reached for these constants and throw if one ever is.
 */
package com.intellij.persistence.run;

public enum ReservedCellValue {
  NULL,
  DEFAULT,
  GENERATED;

  public String getDisplayName() {
    switch (this) {
      case NULL:
        return "<null>";
      case DEFAULT:
        return "<default>";
      case GENERATED:
        return "<generated>";
      default:
        throw new AssertionError(this);
    }
  }

  public String getSqlName() {
    switch (this) {
      case NULL:
        return "NULL";
      case DEFAULT:
        return "DEFAULT";
      case GENERATED:
        return "GENERATED";
      default:
        throw new AssertionError(this);
    }
  }
}

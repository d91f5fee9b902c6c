package com.intellij.persistence.database.psi;

import com.intellij.openapi.util.text.StringUtil;

import icons.DatabaseIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kind of a database element. The name is the lower-case word shown in documentation and used
 * in database file paths ("table", "column"...). Types are compared by identity; a manager may add
 * its own by subclassing.
 */
public class DbElementType {
  public static final DbElementType PROJECT = new DbElementType("project", null, DatabaseIcons.DataSourceFolder);
  public static final DbElementType CATALOG = new DbElementType("catalog", null, DatabaseIcons.Catalog);
  public static final DbElementType SCHEMA = new DbElementType("schema", null, DatabaseIcons.Schema);
  public static final DbElementType MODULE = new DbElementType("package", null, DatabaseIcons.ProcGroup);
  public static final DbElementType TABLE = new DbElementType("table", null, DatabaseIcons.Table);
  public static final DbElementType COLUMN = new DbElementType("column", null, DatabaseIcons.Col);
  public static final DbElementType INDEX = new DbElementType("index", null, DatabaseIcons.Index);
  public static final DbElementType CONSTRAINT = new DbElementType("constraint", null, DatabaseIcons.GoldKey);
  public static final DbElementType FOREIGN_KEY = new DbElementType("foreign key", "foreign keys", DatabaseIcons.BlueKey);
  public static final DbElementType PROCEDURE = new DbElementType("procedure", null, DatabaseIcons.Proc);
  public static final DbElementType FUNCTION = new DbElementType("function", null, DatabaseIcons.Func);
  public static final DbElementType PARAMETER = new DbElementType("parameter", null, DatabaseIcons.Col);

  private final String myName;
  private final String myPluralName;
  private final Icon myDefaultIcon;

  /**
   * @param pluralName null when the plural is the name with an "s"
   */
  public DbElementType(@NotNull String name, @Nullable String pluralName, @Nullable Icon defaultIcon) {
    myName = name;
    myPluralName = pluralName;
    myDefaultIcon = defaultIcon;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getPluralName() {
    return myPluralName != null ? myPluralName : StringUtil.pluralize(myName);
  }

  @Nullable
  public Icon getDefaultIcon() {
    return myDefaultIcon;
  }

  @Override
  public String toString() {
    return myName;
  }
}

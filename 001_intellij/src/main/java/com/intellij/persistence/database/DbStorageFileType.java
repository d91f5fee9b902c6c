package com.intellij.persistence.database;

import com.intellij.openapi.fileTypes.FileType;

import icons.DatabaseIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The storage file of an embedded database (such as an H2 or SQLite database file), which can be
 * opened as a data source of that database.
 */
public class DbStorageFileType implements FileType {
  /** The embedded databases whose files the descriptor registers (com.intellij.fileType). */
  public static final DbStorageFileType H2 = new DbStorageFileType("H2 Database", "H2 database file", "mv.db", "h2");
  public static final DbStorageFileType SQLITE = new DbStorageFileType("SQLite Database", "SQLite database file", "sqlite", "sqlite");

  private final String myName;
  private final String myDescription;
  private final String myDefaultExtension;
  private final String myDatabaseName;

  /**
   * @param databaseName the database, as the JDBC driver mappings name it ("h2", "sqlite")
   */
  public DbStorageFileType(@NotNull String name, @NotNull String description, @NotNull String defaultExtension, @NotNull String databaseName) {
    myName = name;
    myDescription = description;
    myDefaultExtension = defaultExtension;
    myDatabaseName = databaseName;
  }

  @NotNull
  public String getDatabaseName() {
    return myDatabaseName;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  @Override
  public String getDescription() {
    return myDescription;
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return myDefaultExtension;
  }

  @Override
  public Icon getIcon() {
    return DatabaseIcons.DB;
  }

  @Override
  public boolean isBinary() {
    return true;
  }
}

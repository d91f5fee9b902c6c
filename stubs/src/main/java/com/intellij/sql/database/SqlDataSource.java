// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.database;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A data source that the SQL support builds from DDL files: its objects are those the files create.
 */
public interface SqlDataSource {
  /** The DDL files the data source is read from. */
  @NotNull
  Collection<VirtualFile> getFiles();
}

package com.intellij.j2ee.openapi.impl;

import com.intellij.openapi.fileTypes.FileType;

import icons.DatabaseIcons;

import javax.swing.Icon;

/**
 * The file type of the data source storage (dataSources.ids), written by DataSourceStorage as XML,
 * JSON or a zip of either.
 */
public class DataSourceStorageFileType implements FileType {
  public String getName() {
    return "DataSourceStorage";
  }

  public String getDescription() {
    return "Data source storage";
  }

  public String getDefaultExtension() {
    return "ids";
  }

  public Icon getIcon() {
    return DatabaseIcons.DB;
  }

  public boolean isBinary() {
    return true;
  }

  public boolean isReadOnly() {
    return true;
  }
}

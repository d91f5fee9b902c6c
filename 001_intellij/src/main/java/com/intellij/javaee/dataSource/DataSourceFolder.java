package com.intellij.javaee.dataSource;

import org.jetbrains.annotations.NotNull;

/**
 * A folder that groups data sources in the settings tree; folders with one name are equal.
 */
public class DataSourceFolder {
  private final String myName;

  public DataSourceFolder(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public boolean equals(Object o) {
    return this == o || o instanceof DataSourceFolder && myName.equals(((DataSourceFolder)o).myName);
  }

  public int hashCode() {
    return myName.hashCode();
  }

  public String toString() {
    return myName;
  }
}

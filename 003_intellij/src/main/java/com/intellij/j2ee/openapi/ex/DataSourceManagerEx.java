package com.intellij.j2ee.openapi.ex;

import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;

/**
 * The data source manager with its modification count, which grows with every change of a data
 * source.
 */
public abstract class DataSourceManagerEx extends DataSourceManager implements ModificationTracker {
  public static DataSourceManagerEx getInstanceEx(Project project) {
    return (DataSourceManagerEx)getInstance(project);
  }
}

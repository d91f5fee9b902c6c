package com.intellij.persistence.database;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.psi.DbDataSourceElement;

import java.util.Set;

/**
 * Told when the user starts a schema synchronization, before the data sources are refreshed.
 */
public interface SynchronizeHandler {
  ExtensionPointName<SynchronizeHandler> EP_NAME = ExtensionPointName.create("com.intellij.persistence.database.synchronizeHandler");

  void synchronizationStarted(Project project, Set<DbDataSourceElement> dataSources);
}

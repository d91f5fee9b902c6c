package com.intellij.persistence.database;

import com.intellij.openapi.components.ServiceManager;

import org.jetbrains.annotations.Nullable;

/**
 * The database support's Java helper (an application service; DatabaseImplHelper under its
 * service name).
 */
public abstract class DatabaseJavaHelper implements DatabaseImplHelper {
  /**
   * Null when no Java support is registered.
   */
  @Nullable
  public static DatabaseJavaHelper getJavaHelper() {
    return ServiceManager.getService(DatabaseJavaHelper.class);
  }
}

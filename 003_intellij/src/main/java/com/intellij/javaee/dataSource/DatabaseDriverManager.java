/*
 * Abstract application service for listing, looking up, creating, updating and removing database
 * drivers and for registering driver listeners. getInstance returns whatever implementation the
 * ServiceManager has registered for this class.
 */
package com.intellij.javaee.dataSource;

import com.intellij.openapi.components.ServiceManager;

import java.util.List;

public abstract class DatabaseDriverManager {

  public static DatabaseDriverManager getInstance() {
    return ServiceManager.getService(DatabaseDriverManager.class);
  }

  /** @return top-level registered drivers */
  public abstract List<? extends DatabaseDriver> getRootDrivers();

  /** @return all registered drivers */
  public abstract List<? extends DatabaseDriver> getAllDrivers();

  /** @return all drivers that can be instantiated */
  public abstract List<? extends DatabaseDriver> getInstantiableDrivers();

  public abstract DatabaseDriver getDriver(String id);

  /**
   * In LocalDatabaseDriverManager a null parent places the new driver at top level.
   */
  public abstract DatabaseDriver createDriver(DatabaseDriver parent, String name, String driverClass, String urlTemplate);

  public abstract void updateDriver(DatabaseDriver driver);

  public abstract void removeDriver(DatabaseDriver driver);

  public abstract void addDriverListener(DatabaseDriverListener listener);

  public abstract void removeDriverListener(DatabaseDriverListener listener);
}

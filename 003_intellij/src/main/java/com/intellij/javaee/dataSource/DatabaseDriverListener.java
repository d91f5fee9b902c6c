/*
 * Callbacks for a driver being added, removed, updated or having its files downloaded.
 */
package com.intellij.javaee.dataSource;

public interface DatabaseDriverListener {

  void driverAdded(DatabaseDriver driver);

  void driverRemoved(DatabaseDriver driver);

  void driverUpdated(DatabaseDriver driver);

  void driverFilesDownloaded(DatabaseDriver driver);
}

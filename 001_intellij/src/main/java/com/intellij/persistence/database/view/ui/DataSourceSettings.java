/*
 * Tracks the state of a data source editing session: the facade supplies the project and the
 * existing data sources, while the current selection and the data sources and drivers added during
 * the session live here. An added data source can carry an origin PSI element, kept in a separate
 * map. Adding and removing a data source update both the list and that map together.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.psi.PsiElement;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DataSourceSettings {
  private DbPsiFacade myPsiFacade;
  private DbDataSourceElement myCurrentDataSource;
  private final List<DbDataSourceElement> myNewDataSources = new ArrayList<DbDataSourceElement>();
  /**
   * Holds entries only for data sources added with a non-null origin.
   */
  private final Map<DbDataSourceElement, PsiElement> myDataSourceOrigins = new THashMap<DbDataSourceElement, PsiElement>();
  private final List<DatabaseDriver> myNewDrivers = new ArrayList<DatabaseDriver>();

  public DataSourceSettings(@NotNull final DbPsiFacade psiFacade, @Nullable final DbDataSourceElement currentDataSource) {
    myPsiFacade = psiFacade;
    myCurrentDataSource = currentDataSource;
  }

  @NotNull
  public DbPsiFacade getPsiFacade() {
    return myPsiFacade;
  }

  @NotNull
  public Project getProject() {
    return myPsiFacade.getProject();
  }

  /**
   * Returns the data sources of the facade, without the ones added to these settings
   */
  @NotNull
  public List<DbDataSourceElement> getDataSources() {
    return myPsiFacade.getDataSources();
  }

  @Nullable
  public DbDataSourceElement getCurrentDataSource() {
    return myCurrentDataSource;
  }

  public void setCurrentDataSource(DbDataSourceElement currentDataSource) {
    myCurrentDataSource = currentDataSource;
  }

  /**
   * Returns all data sources added to these settings
   */
  @NotNull
  public List<DbDataSourceElement> getNewDataSources() {
    // Returns the live list, so changes made by callers show up here and are not reflected in the
    // origin map.
    return myNewDataSources;
  }

  public void addNewDataSource(DbDataSourceElement element) {
    // Passes a null origin, so no entry goes into the origin map.
    addNewDataSource(element, null);
  }

  public void addNewDataSource(DbDataSourceElement element, PsiElement origin) {
    myNewDataSources.add(element);
    if (origin != null) {
      myDataSourceOrigins.put(element, origin);
    }
  }

  public void removeNewDataSource(DbDataSourceElement element) {
    // The list accepts duplicates, and List.remove drops only the first equal entry, while the map
    // entry is dropped entirely.
    myNewDataSources.remove(element);
    myDataSourceOrigins.remove(element);
  }

  /**
   * Returns null for data sources added without an origin or already removed.
   */
  public PsiElement getObjectOrigin(DbDataSourceElement element) {
    return myDataSourceOrigins.get(element);
  }

  public List<DatabaseDriver> getNewDrivers() {
    return myNewDrivers;
  }

  public void addNewDriver(DatabaseDriver driver) {
    myNewDrivers.add(driver);
  }

  /**
   * Removes only the first equal driver, since addNewDriver does not prevent duplicates.
   */
  public void removeNewDriver(DatabaseDriver driver) {
    myNewDrivers.remove(driver);
  }
}

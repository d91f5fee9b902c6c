/*
 * Holds the state shared while editing data sources: the facade, the selected data source, and the
 * data sources and drivers added during editing. The getters for project and data sources query
 * the facade on each call, so they follow its current state. The origin of each new data source is
 * kept in a separate map keyed by that data source. Removing a new data source also drops its
 * origin.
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
  private final List<DbDataSourceElement> myNewDataSources = new ArrayList<DbDataSourceElement>();
  /**
   * Only data sources added with a non-null origin get an entry here, so getObjectOrigin returns
   * null for the others.
   */
  private final Map<DbDataSourceElement, PsiElement> myDataSourceOrigins = new THashMap<DbDataSourceElement, PsiElement>();
  private final List<DatabaseDriver> myNewDrivers = new ArrayList<DatabaseDriver>();
  private DbPsiFacade myPsiFacade;
  /**
   * May be null when the settings are built without a selection; setCurrentDataSource can change
   * it later.
   */
  private DbDataSourceElement myCurrentDataSource;

  public DataSourceSettings(@NotNull DbPsiFacade psiFacade, @Nullable DbDataSourceElement curDataSource) {
    myPsiFacade = psiFacade;
    myCurrentDataSource = curDataSource;
  }

  @NotNull
  public DbPsiFacade getPsiFacade() {
    assert myPsiFacade != null;
    return myPsiFacade;
  }

  @NotNull
  public Project getProject() {
    Project res = myPsiFacade.getProject();
    assert res != null;
    return res;
  }

  @NotNull
  public DbDataSourceElement[] getDataSources() {
    DbDataSourceElement[] res = myPsiFacade.getDataSources();
    assert res != null;
    return res;
  }

  @Nullable
  public DbDataSourceElement getCurrentDataSource() {
    return myCurrentDataSource;
  }

  public void setCurrentDataSource(final DbDataSourceElement currentDataSource) {
    myCurrentDataSource = currentDataSource;
  }

  @NotNull
  public List<DbDataSourceElement> getNewDataSources() {
    // Returns the live list, not a copy, so changes a caller makes to it change these settings.
    List<DbDataSourceElement> res = myNewDataSources;
    assert res != null;
    return res;
  }

  public void addNewDataSource(final DbDataSourceElement newDataSource) {
    addNewDataSource(newDataSource, null);
  }

  /**
   * Duplicates are not checked: adding the same element twice lists it twice, while the origin map
   * keeps one entry holding the latest origin.
   */
  public void addNewDataSource(final DbDataSourceElement newDataSource, final PsiElement origin) {
    myNewDataSources.add(newDataSource);
    if (origin != null) {
      myDataSourceOrigins.put(newDataSource, origin);
    }
  }

  /**
   * List.remove drops only the first occurrence, but the origin entry is removed in any case.
   */
  public void removeNewDataSource(final DbDataSourceElement newDataSource) {
    myNewDataSources.remove(newDataSource);
    myDataSourceOrigins.remove(newDataSource);
  }

  public PsiElement getObjectOrigin(DbDataSourceElement dataSource) {
    return myDataSourceOrigins.get(dataSource);
  }

  /**
   * Also the live list; the dialog searches it to reuse a driver that has the same driver class.
   */
  public List<DatabaseDriver> getNewDrivers() {
    return myNewDrivers;
  }

  public void addNewDriver(DatabaseDriver driver) {
    myNewDrivers.add(driver);
  }

  public void removeNewDriver(DatabaseDriver driver) {
    myNewDrivers.remove(driver);
  }
}

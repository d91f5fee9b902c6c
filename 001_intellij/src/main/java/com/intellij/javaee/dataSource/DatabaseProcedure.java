/*
 * Describes a stored routine: its fixed name, schema, catalog, optional package and data source, a
 * settable type and remarks, and its overloads. The overloads live in a State that a loader fills
 * through addPrototype and then installs in one step with updateState. A loader that finishes
 * filling a State before installing it therefore never exposes a half-built list. getPrototypes
 * wraps whichever State is current as an unmodifiable list.
 */
package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.ProcedureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stored procedure or function as the metadata describes it; its prototypes are one State,
 * which the loader replaces as a whole.
 */
public class DatabaseProcedure implements DatabaseProcedureInfo {
  private final String myName;
  private final String mySchema;
  private final String myCatalog;
  private final String myPackage;
  private final DataSourceInfo myDataSource;
  private ProcedureType myProcedureType;
  private String myRemarks;
  /**
   * Volatile, so a State installed by one thread is seen by readers on other threads.
   */
  private volatile State myState = new State();

  public DatabaseProcedure(String name, String schema, String catalog, @Nullable String packageName, ProcedureType type, @Nullable DataSourceInfo dataSource) {
    myName = name;
    mySchema = schema;
    myCatalog = catalog;
    myPackage = packageName;
    myProcedureType = type;
    myDataSource = dataSource;
  }

  public String getName() {
    return myName;
  }

  public String getSchema() {
    return mySchema;
  }

  public String getCatalog() {
    return myCatalog;
  }

  public String getPackage() {
    return myPackage;
  }

  public DataSourceInfo getDataSource() {
    return myDataSource;
  }

  @NotNull
  public ProcedureType getProcedureType() {
    // A missing type is reported as UNKNOWN, so callers of this not-null getter need no null
    // check.
    return myProcedureType == null ? ProcedureType.UNKNOWN : myProcedureType;
  }

  public void setProcedureType(ProcedureType procedureType) {
    myProcedureType = procedureType;
  }

  public String getRemarks() {
    return myRemarks;
  }

  public void setRemarks(String remarks) {
    myRemarks = remarks;
  }

  @NotNull
  public List<SimplePrototype<DatabaseParameter>> getPrototypes() {
    // The view wraps the list of the State current at call time; a later updateState swaps in
    // another State and does not change a view already returned.
    return Collections.unmodifiableList(myState.prototypes);
  }

  public void updateState(@NotNull State state) {
    myState = state;
  }

  public String toString() {
    // Null parts print as "null" and a null package is left out, e.g. no catalog, schema "PUBLIC"
    // and name "P" print "null.PUBLIC.P".
    return myCatalog + "." + mySchema + "." + (myPackage == null ? "" : myPackage + ".") + myName;
  }

  /**
   * The prototypes of a routine, one per overload.
   */
  public static class State {
    final List<SimplePrototype<DatabaseParameter>> prototypes = new ArrayList<SimplePrototype<DatabaseParameter>>();

    /**
     * Adds one prototype made of a copy of the given parameters, so the caller may reuse its list.
     */
    public void addPrototype(@NotNull List<DatabaseParameter> parameters) {
      prototypes.add(SimplePrototype.create(new ArrayList<DatabaseParameter>(parameters)));
    }
  }
}

/*
 * A value object for a catalog and schema pair, where either part may be null. Equality, hashing
 * and ordering all use both parts, so schemas can serve as map keys and be sorted with the catalog
 * first and the schema name second.
 */
package com.intellij.javaee.dataSource;

import com.intellij.openapi.util.Comparing;
import com.intellij.persistence.database.DatabaseSchemaInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A catalog and schema pair, as the loader finds it; either part may be null.
 */
public class DatabaseSchema implements DatabaseSchemaInfo, Comparable<DatabaseSchema> {
  private final String myCatalog;
  private final String myName;

  public DatabaseSchema(@Nullable String catalog, @Nullable String name) {
    myCatalog = catalog;
    myName = name;
  }

  public String getCatalog() {
    return myCatalog;
  }

  public String getName() {
    return myName;
  }

  public int compareTo(@NotNull DatabaseSchema o) {
    // The catalog decides first; the schema name only breaks ties between equal catalogs.
    int result = Comparing.compare(myCatalog, o.myCatalog);
    return result != 0 ? result : Comparing.compare(myName, o.myName);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DatabaseSchema)) return false;
    DatabaseSchema schema = (DatabaseSchema)o;
    return Comparing.equal(myCatalog, schema.myCatalog) && Comparing.equal(myName, schema.myName);
  }

  public int hashCode() {
    // Null parts hash as 0, consistent with equals treating two null parts as equal.
    return 31 * (myCatalog == null ? 0 : myCatalog.hashCode()) + (myName == null ? 0 : myName.hashCode());
  }

  public String toString() {
    return myCatalog + "." + myName;
  }
}

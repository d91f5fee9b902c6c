/*
 * Represents a schema under a catalog, with its tables and modules picked from the data source's
 * full lists on first access. Each lazy value computes once and is then cached, and getTables and
 * getModules call checkValid before reading it. processDbChildren visits modules, then tables,
 * then procedures, stopping at the first processor call that returns false.
 */
package com.intellij.persistence.database.psi;

import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.persistence.database.DatabaseSchemaInfo;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbSchemaElementImpl extends DbGroupElementImpl implements DbSchemaElement {
  private final DbCatalogElement myParent;
  private final String mySchemaName;
  private final DatabaseSchemaInfo myDelegate;

  /**
   * Once computed, these lists are not recomputed, so later changes to the data source's element
   * lists do not reach this instance.
   */
  private final AtomicNotNullLazyValue<List<DbTableElement>> myTables;
  private final AtomicNotNullLazyValue<List<DbModuleElement>> myModules;

  protected DbSchemaElementImpl(final DbCatalogElement parent, final String schemaName, final DatabaseSchemaInfo delegate) {
    super();
    myParent = parent;
    mySchemaName = schemaName;
    myDelegate = delegate;

    myTables = new AtomicNotNullLazyValue<List<DbTableElement>>() {
      @NotNull
      protected List<DbTableElement> compute() {
        // Keeps only those data source tables whose parent is this schema, returned as a
        // fixed-size list.
        return Arrays.asList(DbDataSourceElementImpl.getAllElementsWithParent(getDataSource().getTables(), DbSchemaElementImpl.this, DbTableElement.class));
      }
    };

    myModules = new AtomicNotNullLazyValue<List<DbModuleElement>>() {
      @NotNull
      protected List<DbModuleElement> compute() {
        return Arrays.asList(DbDataSourceElementImpl.getAllElementsWithParent(getDataSource().getModules(), DbSchemaElementImpl.this, DbModuleElement.class));
      }
    };
  }

  public boolean processDbChildren(@NotNull final Processor<? super DbElement> processor) {
    // Short-circuiting && means a false from the processor skips the remaining groups and makes
    // the whole call return false.
    return ContainerUtil.process(getModules(), processor) &&
           ContainerUtil.process(getTables(), processor) &&
           ContainerUtil.process(getProcedures(), processor);
  }

  public String getName() {
    return mySchemaName;
  }

  public String getCatalog() {
    // The catalog name comes from the parent element, not from the delegate.
    return myParent.getName();
  }

  @Nullable
  public Object getDelegate() {
    return myDelegate;
  }

  @NotNull
  public DbElementType getType() {
    return DbElementType.SCHEMA;
  }

  public DbCatalogElement getDbParent() {
    return myParent;
  }

  public List<DbTableElement> getTables() {
    checkValid();
    return myTables.getValue();
  }

  public List<DbModuleElement> getModules() {
    checkValid();
    return myModules.getValue();
  }
}

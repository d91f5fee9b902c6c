/*
 * Represents one named schema under a catalog, possibly backed by several DatabaseSchemaInfo
 * delegates registered through addDelegate. Tables and modules are not stored directly. Each list
 * is computed once, on first access, by selecting from the data source's full list the elements
 * whose parent is this schema. processDbChildren visits modules, then tables, then procedures, and
 * stops as soon as the processor returns false.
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

  /**
   * Keeps delegates in the order added, and the first one becomes getDelegate's result.
   */
  private final List<DatabaseSchemaInfo> myDelegates = ContainerUtil.newSmartList();
  private final AtomicNotNullLazyValue<List<DbTableElement>> myTables;
  private final AtomicNotNullLazyValue<List<DbModuleElement>> myModules;

  protected DbSchemaElementImpl(DbCatalogElement parent, String name) {
    this.myParent = parent;
    this.mySchemaName = name;
    this.myTables = new AtomicNotNullLazyValue<List<DbTableElement>>() {
      @NotNull
      @Override
      protected List<DbTableElement> compute() {
        // Filtered once and cached, so later changes to the data source's tables are not seen by
        // this element.
        return Arrays.asList(DbDataSourceElementImpl.getAllElementsWithParent(getDataSource().getTables(),
                                                                              DbSchemaElementImpl.this,
                                                                              DbTableElement.class));
      }
    };
    this.myModules = new AtomicNotNullLazyValue<List<DbModuleElement>>() {
      @NotNull
      @Override
      protected List<DbModuleElement> compute() {
        return Arrays.asList(DbDataSourceElementImpl.getAllElementsWithParent(getDataSource().getModules(),
                                                                              DbSchemaElementImpl.this,
                                                                              DbModuleElement.class));
      }
    };
  }

  @NotNull
  @Override
  public List<DatabaseSchemaInfo> getDelegates() {
    return myDelegates;
  }

  /**
   * Delegates accumulate without deduplication; adding the same schema twice keeps both entries.
   */
  void addDelegate(DatabaseSchemaInfo schema) {
    myDelegates.add(schema);
  }

  @Override
  public boolean processDbChildren(@NotNull Processor<? super DbElement> processor) {
    if (!ContainerUtil.process(getModules(), processor)) {
      return false;
    }
    if (!ContainerUtil.process(getTables(), processor)) {
      return false;
    }
    return ContainerUtil.process(getProcedures(), processor);
  }

  @Override
  public String getName() {
    return mySchemaName;
  }

  @Override
  public String getCatalog() {
    // The catalog name comes from the parent element, not from the delegates.
    return myParent.getName();
  }

  @Nullable
  @Override
  public Object getDelegate() {
    // Null when no delegate has been added.
    return ContainerUtil.getFirstItem(myDelegates);
  }

  @NotNull
  @Override
  public DbElementType getType() {
    return DbElementType.SCHEMA;
  }

  @Override
  public DbCatalogElement getDbParent() {
    return myParent;
  }

  @Override
  public List<DbTableElement> getTables() {
    // Validity is checked on every call, even once the table list is cached.
    checkValid();
    return myTables.getValue();
  }

  public List<DbModuleElement> getModules() {
    checkValid();
    return myModules.getValue();
  }
}

/*
 * Represents one catalog in the database element tree, between a data source element and its
 * schema elements. It holds the catalog name, its parent, and the catalog info objects registered
 * through addDelegate. The schema list is computed once, on first request, by keeping the parent's
 * schemas whose parent is this catalog. processDbChildren and the declaration processor both walk
 * that schema list.
 */
package com.intellij.persistence.database.psi;

import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseCatalogInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbCatalogElementImpl extends DbElementImpl implements DbCatalogElement {
  private final DbDataSourceElement myParent;
  private final String myCatalogName;
  /**
   * Filled through the package-private addDelegate. getDelegate uses only the first entry, while
   * getDelegates exposes the live list itself.
   */
  private final List<DatabaseCatalogInfo> myDelegates = ContainerUtil.newSmartList();

  private final AtomicNotNullLazyValue<List<DbSchemaElement>> mySchemas;

  protected DbCatalogElementImpl(final DbDataSourceElement parent, final String catalogName) {
    myParent = parent;
    myCatalogName = catalogName;
    // AtomicNotNullLazyValue computes the list once, even under concurrent first calls, and caches
    // it. Schemas added to the parent after that first call are not picked up here.
    mySchemas = new AtomicNotNullLazyValue<List<DbSchemaElement>>() {
      @NotNull
      protected List<DbSchemaElement> compute() {
        final List<DbSchemaElement> result =
          Arrays.asList(DbDataSourceElementImpl.getAllElementsWithParent(myParent.getSchemas(), DbCatalogElementImpl.this,
                                                                         DbSchemaElement.class));
        if (result == null) {
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                        "com/intellij/persistence/database/psi/DbCatalogElementImpl$1", "compute"));
        }
        return result;
      }
    };
  }

  void addDelegate(final DatabaseCatalogInfo o) {
    myDelegates.add(o);
  }

  @NotNull
  public List<DatabaseCatalogInfo> getDelegates() {
    final List<DatabaseCatalogInfo> result = myDelegates;
    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/intellij/persistence/database/psi/DbCatalogElementImpl", "getDelegates"));
    }
    return result;
  }

  @Nullable
  public Object getDelegate() {
    // Returns the first delegate. When none has been added, it falls back to the catalog name, and
    // it is null only if that name is null too.
    return ObjectUtils.chooseNotNull(ContainerUtil.getFirstItem(myDelegates), myCatalogName);
  }

  public String getName() {
    return myCatalogName;
  }

  @NotNull
  public DbElementType getType() {
    final DbElementType type = DbElementType.CATALOG;
    if (type == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/intellij/persistence/database/psi/DbCatalogElementImpl", "getType"));
    }
    return type;
  }

  public DbDataSourceElement getDbParent() {
    return myParent;
  }

  public boolean processDbChildren(@NotNull final Processor<? super DbElement> processor) {
    // Stops at the first schema for which the processor returns false, and returns false in that
    // case.
    return ContainerUtil.process(getSchemas(), processor);
  }

  public List<DbSchemaElement> getSchemas() {
    // checkValid runs on every call, including calls that are served from the cached schema list.
    checkValid();
    return mySchemas.getValue();
  }

  public Processor<DbElement> createDeclarationProcessor(@NotNull final PsiScopeProcessor processor,
                                                           @NotNull final ResolveState state,
                                                           final PsiElement lastParent,
                                                           @NotNull final PsiElement place) {
    // A false return from this processor ends the walk started by processDbChildren, which lets
    // the scope processor stop resolution early.
    return new Processor<DbElement>() {
      public boolean process(DbElement element) {
        if (lastParent == element) return true; // skip recurrence to itself
        if (!processor.execute(element, state)) return false;
        if (StringUtil.isEmpty(element.getName())) { // unnamed elements: also process their declarations one level deeper
          if (!element.processDeclarations(processor, state, lastParent, place)) return false;
        }
        return true;
      }
    };
  }
}

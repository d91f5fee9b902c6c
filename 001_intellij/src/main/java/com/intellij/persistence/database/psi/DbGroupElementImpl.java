package com.intellij.persistence.database.psi;

import com.intellij.openapi.util.AtomicNotNullLazyValue;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the elements that hold routines (schemas and modules): the routines are the data
 * source's routines whose parent is this element, chosen once on first access.
 */
public abstract class DbGroupElementImpl extends DbElementImpl implements DbGroupElement {
  private final AtomicNotNullLazyValue<List<DbProcedureElement>> myProcedures = new AtomicNotNullLazyValue<List<DbProcedureElement>>() {
    @NotNull
    @Override
    protected List<DbProcedureElement> compute() {
      return Arrays.asList(DbDataSourceElementImpl.getAllElementsWithParent(getDataSource().getProcedures(), DbGroupElementImpl.this,
                                                                           DbProcedureElement.class));
    }
  };

  protected DbGroupElementImpl() {
  }

  public List<DbProcedureElement> getProcedures() {
    checkValid();
    return myProcedures.getValue();
  }
}

package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseProcedureInfo;

/**
 * A stored procedure or function of a schema or module.
 */
public interface DbProcedureElement extends DbElement, DatabaseProcedureInfo {
  String getName();

  DbGroupElement getDbParent();
}

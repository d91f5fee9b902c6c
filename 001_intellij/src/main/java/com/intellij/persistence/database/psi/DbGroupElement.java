package com.intellij.persistence.database.psi;

import java.util.List;

/**
 * An element that groups routines: a schema or a module (package).
 */
public interface DbGroupElement extends DbElement {
  List<DbProcedureElement> getProcedures();
}

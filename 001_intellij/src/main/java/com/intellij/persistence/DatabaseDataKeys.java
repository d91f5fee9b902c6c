package com.intellij.persistence;

import com.intellij.ide.dnd.DnDTarget;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.util.Key;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbPsiFacade;

/**
 * The keys of database data: in data contexts (the facade, the data source in context) and in user
 * data (the data source a file's SQL runs on, the drop target of a tree element).
 */
public interface DatabaseDataKeys {
  DataKey<DbPsiFacade> DB_PSI_FACADE = DataKey.create("DB_PSI_FACADE");
  DataKey<DbDataSourceElement> DATA_SOURCE = DataKey.create("DATA_SOURCE");
  DataKey<DbDataSourceElement> DATA_SOURCE_CONTEXT = DataKey.create("DATA_SOURCE_CONTEXT");

  /** The data source that a file's SQL is run on and resolved against. */
  Key<DbDataSourceElement> DATA_SOURCE_KEY = Key.create("DATA_SOURCE_KEY");
  /** What takes what is dropped on a database tree element. */
  Key<DnDTarget> DND_TARGET_KEY = Key.create("DND_TARGET_KEY");
}

/*
 * Orders tables so they can be created or dropped without breaking foreign key references.
 * getInsertionOrder groups tables by whether they import keys, export keys, both or neither, and
 * puts referenced tables ahead of the tables that reference them. getDeletionOrder reverses that
 * order and can then check that every incoming key belongs to a table dropped in the same batch.
 */
package com.intellij.persistence.database.view;

import com.intellij.javaee.dataSource.DatabaseSchemaLoader;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DeleteTableHelper {

  /**
   * Tables that only import keys come first and tables that are only referenced come last;
   * checkConstraints adds a check that throws if an incoming key would be left behind.
   */
  @NotNull
  public static List<DatabaseTableLongInfo> getDeletionOrder(@NotNull final List<DatabaseTableLongInfo> tables, final boolean checkConstraints) {
    final List<DatabaseTableLongInfo> insertionOrder = getInsertionOrder(tables);
    // Reversing in place touches only the new list built by getInsertionOrder, never the caller's
    // list.
    Collections.reverse(insertionOrder);
    if (checkConstraints) {
      checkConstraints(insertionOrder);
    }
    return insertionOrder;
  }

  /**
   * Each foreign key owned by a listed table counts as dropped with it. Each exported key of each
   * listed table must match one of them, or UnsupportedOperationException is thrown naming the
   * constraint.
   */
  private static void checkConstraints(@NotNull final List<DatabaseTableLongInfo> order) {
    final List<DatabaseForeignKeyInfo> droppedFk = new ArrayList<DatabaseForeignKeyInfo>(0);
    for (DatabaseTableLongInfo table : order) {
      for (final DatabaseForeignKeyInfo key : table.getForeignKeys()) {
        droppedFk.add(key);
      }
    }
    for (DatabaseTableLongInfo table : order) {
      for (DatabaseTableKeyInfo exportKey : table.getExportedKeys()) {
        if (!isDeleted(table, exportKey, droppedFk)) {
          throw new UnsupportedOperationException("Can not delete table " + exportKey.getTableName() + ", because constraint " +
                                                  StringUtil.notNullize(exportKey.getName()) + " exists on table " +
                                                  StringUtil.notNullize(exportKey.getTableName()) + ".");
        }
      }
    }

  }

  /**
   * True when some key in fks is the one behind exportedKey. Key names must match unless the
   * exported key's name is fake. The key must point at this table and be owned by the exported
   * key's table, with table, schema and catalog compared ignoring case.
   */
  private static boolean isDeleted(@NotNull final DatabaseTableLongInfo table,
                                   @NotNull final DatabaseTableKeyInfo exportedKey,
                                   @NotNull List<DatabaseForeignKeyInfo> fks) {
    final DatabaseForeignKeyInfo deletedKey = ContainerUtil.find(fks, new Condition<DatabaseForeignKeyInfo>() {
      public boolean value(@NotNull DatabaseForeignKeyInfo info) {
        return (DatabaseSchemaLoader.isFakeName(exportedKey.getName()) || Comparing.strEqual(info.getName(), exportedKey.getName())) &&
               Comparing.strEqual(info.getRefTableName(), table.getName(), false) &&
               Comparing.strEqual(info.getRefSchema(), table.getSchema(), false) &&
               Comparing.strEqual(info.getRefCatalog(), table.getCatalog(), false) &&
               Comparing.strEqual(exportedKey.getTable().getName(), info.getTableName(), false) &&
               Comparing.strEqual(exportedKey.getTable().getSchema(), info.getTable().getSchema(), false) &&
               Comparing.strEqual(exportedKey.getTable().getCatalog(), info.getTable().getCatalog(), false);
      }
    });
    return deletedKey != null;
  }

  /**
   * Builds a fresh list of unconnected tables, then referenced-only, then tables that both
   * reference and are referenced (sorted by reorderTables), then referencing-only. Example: if B
   * references A and C references B, then A is a parent, B is a sandwich and C is a child, giving
   * A, B, C.
   */
  @NotNull
  public static List<DatabaseTableLongInfo> getInsertionOrder(@NotNull List<DatabaseTableLongInfo> tables) {
    List<DatabaseTableLongInfo> result = new ArrayList<DatabaseTableLongInfo>();
    List<DatabaseTableLongInfo> unattached = new ArrayList<DatabaseTableLongInfo>();
    List<DatabaseTableLongInfo> children = new ArrayList<DatabaseTableLongInfo>();
    List<DatabaseTableLongInfo> parents = new ArrayList<DatabaseTableLongInfo>();
    List<DatabaseTableLongInfo> sandwiches = new ArrayList<DatabaseTableLongInfo>();

    for (DatabaseTableLongInfo table : tables) {
      List<? extends DatabaseForeignKeyInfo> importedKeys = table.getForeignKeys();
      List<? extends DatabaseTableKeyInfo> exportedKeys = table.getExportedKeys();
      if (importedKeys.isEmpty() && exportedKeys.isEmpty()) {
        unattached.add(table);
      }
      else if (!exportedKeys.isEmpty()) {
        if (importedKeys.size() > 0) {
          sandwiches.add(table);
        }
        else {
          parents.add(table);
        }
      }
      else {
        children.add(table);
      }
    }
    reorderTables(sandwiches);
    result.addAll(unattached);
    result.addAll(parents);
    result.addAll(sandwiches);
    result.addAll(children);

    return result;
  }

  /**
   * A table whose foreign key names the other table by plain, case-sensitive name goes after it.
   * Otherwise the table with fewer foreign keys goes first. Collections.sort is stable, so ties
   * keep their input order.
   */
  private static void reorderTables(@NotNull List<DatabaseTableLongInfo> sandwiches) {
    Collections.sort(sandwiches, new Comparator<DatabaseTableLongInfo>() {
      public int compare(@NotNull DatabaseTableLongInfo t1, @NotNull DatabaseTableLongInfo t2) {
        List<? extends DatabaseForeignKeyInfo> t1ImportedKeys = t1.getForeignKeys();
        for (DatabaseForeignKeyInfo info : t1ImportedKeys) {
          if (t2.getName().equals(info.getRefTableName())) return 1;
        }
        List<? extends DatabaseForeignKeyInfo> t2ImportedKeys = t2.getForeignKeys();
        for (DatabaseForeignKeyInfo info : t2ImportedKeys) {
          if (t1.getName().equals(info.getRefTableName())) return -1;
        }
        if (t1.getForeignKeys().size()>t2ImportedKeys.size())return 1;
        if (t1.getForeignKeys().size()<t2ImportedKeys.size())return -1;
        return 0;
      }
    });
  }
}

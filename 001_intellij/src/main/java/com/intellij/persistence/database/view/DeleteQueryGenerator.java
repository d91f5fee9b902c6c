package com.intellij.persistence.database.view;

import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbVendorUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DialectUtils;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbForeignKey;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.psi.DbTableKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the statements that drop the selected elements of one data source, in an order the
 * database accepts: first the foreign keys, then the primary keys and indices, then the columns
 * of the tables that stay, then the tables (each table before the tables it references, see
 * DeleteTableHelper), then the routines. Keys and columns of a dropped table go with it.
 * <p>
 * When the tables can't be dropped, e.g. a table that stays references one of them, the only
 * statement is a "--" comment that tells why.
 */
public class DeleteQueryGenerator {
  private final DbDataSourceElement myDataSource;
  private final Collection<? extends DbElement> myElements;

  public DeleteQueryGenerator(@NotNull DbDataSourceElement dataSource, @NotNull Collection<? extends DbElement> elements) {
    myDataSource = dataSource;
    myElements = elements;
  }

  @NotNull
  public List<String> generateQueries() {
    try {
      return generateQueriesImpl();
    }
    catch (UnsupportedOperationException e) {
      return Collections.singletonList("-- " + e.getMessage());
    }
  }

  @NotNull
  private List<String> generateQueriesImpl() {
    final DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(myDataSource, false);
    final DatabaseDialect dialect = DbImplUtil.getDatabaseDialect(myDataSource);

    final List<DbTableElement> tables = new ArrayList<DbTableElement>();
    // the loaded tables: they know the keys that other tables hold on them, which the order needs
    final List<DatabaseTableLongInfo> loaded = new ArrayList<DatabaseTableLongInfo>();
    for (DbElement element : myElements) {
      if (element instanceof DbTableElement) {
        tables.add((DbTableElement)element);
        loaded.add((DatabaseTableLongInfo)((DbTableElement)element).getDelegate());
      }
    }

    for (DbElement element : myElements) {
      if (element instanceof DbForeignKey && !tables.contains(((DbForeignKey)element).getTable())) {
        DbForeignKey key = (DbForeignKey)element;
        dialect.sqlDropForeignKey(builder, key.getName(), key.getTable()).newStatement();
      }
    }
    for (DbElement element : myElements) {
      if (element instanceof DbTableKey && !(element instanceof DbForeignKey) && !tables.contains(((DbTableKey)element).getTable())) {
        DbTableKey key = (DbTableKey)element;
        DbTableElement table = key.getTable();
        if (key.equals(table.getPrimaryKey())) {
          dialect.sqlDropPrimaryKey(builder, key);
        }
        else {
          boolean onTable = DbVendorUtil.isMySQL(myDataSource) || DbVendorUtil.isMicrosoft(myDataSource);
          DialectUtils.getDropIndexSQL(builder, table, key.getName(), null, onTable);
        }
        builder.newStatement();
      }
    }
    for (DbElement element : myElements) {
      if (element instanceof DbColumnElement && !tables.contains(((DbColumnElement)element).getTable())) {
        DialectUtils.getColumnDropSQL(builder, (DbColumnElement)element).newStatement();
      }
    }
    for (DatabaseTableLongInfo table : DeleteTableHelper.getDeletionOrder(loaded, true)) {
      TableType type = table.getTableType();
      if (TableType.isView(type) && type != TableType.MATERIALIZED_VIEW) {
        dialect.sqlDropView(builder, table, null);
      }
      else if (type == TableType.SEQUENCE) {
        dialect.sqlDropSequence(builder, table, null);
      }
      else {
        DialectUtils.getTableDropSQL(builder, table, false, false, true, "", type == TableType.MATERIALIZED_VIEW);
      }
      builder.newStatement();
    }
    for (DbElement element : myElements) {
      if (element instanceof DbProcedureElement) {
        dialect.sqlDropProcedure(builder, (DbProcedureElement)element).newStatement();
      }
    }
    return builder.getStatements();
  }
}

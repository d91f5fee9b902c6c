/*
 * Builds SQL DDL and DML text by appending keywords, identifiers, symbols and literals to a
 * caller-supplied DdlBuilder, and returns that same builder so calls can be chained. Each
 * generator writes one statement shape (ALTER TABLE, CREATE/DROP of tables, indexes, views and
 * sequences, INSERT, UPDATE), with boolean or string arguments choosing among dialect variants.
 * Dialect-specific pieces, such as column definitions and foreign key bodies, are delegated to
 * DatabaseDialect, which can call back into helpers here like foreignKeyTail and
 * getColumnDefinitionSQL. Multi-statement output is separated with builder.newStatement(), so the
 * builder carries all state between calls. A few string helpers (quote stripping, hex encoding,
 * joining) need no builder.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.TableType;
import com.intellij.util.ArrayUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialectUtils {

  /**
   * Emits COMMENT ON COLUMN with the column's remarks as a quoted literal. A null remark becomes
   * an empty literal '', and each embedded single quote is doubled, so O'Neil is written as
   * 'O''Neil'.
   */
  public static DdlBuilder getColumnCommentAlterSQL(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    //COMMENT ON COLUMN MINERALS.HE IS 'helium'
    builder.keywords("COMMENT", "ON", "COLUMN").space();
    builder.qualifiedRef(column.getTable()).symbol(".").columnRef(column).space();
    builder.keyword("IS").space().literal("'" + StringUtil.notNullize(column.getRemarks()).replace("'", "''") + "'");
    return builder;
  }

  /**
   * Plain form with no trailing constraint clause, e.g. ALTER TABLE t DROP c.
   */
  public static DdlBuilder getColumnDropSQL(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    return getColumnDropSQL(builder, column, "DROP", false, "");
  }

  /**
   * dropClause replaces the DROP keyword for dialects that spell it differently. constraintClause
   * is appended after the column only when addConstraintClause is true, so its text is ignored
   * otherwise.
   */
  public static DdlBuilder getColumnDropSQL(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, String dropClause, boolean addConstraintClause, @NotNull String constraintClause) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable()).space();
    builder.keyword(dropClause).space();
    builder.columnRef(column);
    if (addConstraintClause) {
      builder.space();
      builder.keyword(constraintClause);
    }
    return builder;
  }

  /**
   * Writes DROP MATERIALIZED VIEW only when the dialect supports materialized views and the object
   * is one; otherwise DROP TABLE. The cascade clause is added only when all three hold: the
   * dialect supports cascade, the caller asked for it, and the clause text is non-empty.
   */
  @NotNull
  public static DdlBuilder getTableDropSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableLongInfo tableInfo, boolean supportsCascade,
                                    boolean cascadeValue, boolean supportsMatViews, String cascadeClause, boolean isMatView) {
    if (supportsMatViews && isMatView) {
      builder.keyword("DROP").space().keyword("MATERIALIZED").space().keyword("VIEW").space();
    } else {
      builder.keyword("DROP").space().keyword("TABLE").space();
    }
    builder.qualifiedRef(tableInfo);
    if (supportsCascade && cascadeValue && !cascadeClause.isEmpty()) {
      builder.space().keyword(cascadeClause);
    }
    return builder;
  }

  /**
   * Convenience overload that uses the column's own current nullability as the target state.
   */
  public static DdlBuilder getColumnNullableAlterSQL(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo info, @NotNull String alterClause, boolean specifyType) {
    return getColumnNullableAlterSQL(builder,info,info.isNullable(), alterClause, specifyType);
  }

  /**
   * Emits ALTER TABLE t <alterClause> c [type] NULL | NOT NULL. specifyType covers dialects that
   * require the column type to be repeated when only nullability changes.
   */
  public static DdlBuilder getColumnNullableAlterSQL(@NotNull DdlBuilder builder,
                                              @NotNull DatabaseColumnInfo column,
                                              boolean nullable,
                                              @NotNull String alterClause,
                                              boolean specifyType) {
    builder.keyword("ALTER").space().keyword("TABLE").space().qualifiedRef(column.getTable()).space().keyword(alterClause).space();
    builder.columnRef(column);
    if (specifyType) builder.space().type(column);
    if (nullable) builder.space().keyword("NULL");
    else builder.space().keyword("NOT").space().keyword("NULL");
    return builder;
  }

  /**
   * The constraint name can appear in one of two places. With appendConstraintName false, a
   * non-empty key name is written before PRIMARY KEY, and an empty name leaves the key unnamed.
   * With it true, the name always follows the column list and is never written before it.
   */
  public static DdlBuilder getAddPrimaryKeySQL(@NotNull DdlBuilder builder,
                                        @NotNull DatabaseTableKeyInfo pk,
                                        boolean appendConstraintName) {
    //ALTER TABLE pk_table ADD PRIMARY KEY (id1,id2)
    //ALTER TABLE pk_table ADD CONSTRAINT "PK_CONSTRAINT" PRIMARY KEY(id1,id2)
    builder.keyword("ALTER").space().keyword("TABLE").space();
    builder.qualifiedRef(pk.getTable());
    builder.space().keyword("ADD").space();
    if (StringUtil.isNotEmpty(pk.getName()) && !appendConstraintName) {
      builder.keyword("CONSTRAINT").space().constraintRef(pk).space();
    }
    builder.keywords("PRIMARY", "KEY").space();
    columnList(builder, pk.getColumnNames());
    if (appendConstraintName) {
      builder.space().keyword("CONSTRAINT").space();
      builder.constraintRef(pk);
    }
    return builder;
  }

  /**
   * Writes ALTER TABLE ... ADD [CONSTRAINT name] and lets the dialect write the FOREIGN KEY body,
   * then ends the statement. When autoFKIndex is set and the key has a name, a second statement
   * creates an index on the same columns. That index reuses the foreign key's name, and the empty
   * strings turn off its USING, TABLESPACE and WHERE parts.
   */
  @NotNull
  public static DdlBuilder getAddForeignKeyConstraintSQL(@NotNull DdlBuilder builder,
                                                           @NotNull DatabaseForeignKeyInfo keyInfo,
                                                           boolean matchFull,
                                                           boolean autoFKIndex,
                                                           @NotNull DatabaseDialect dialect) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(keyInfo.getTable());
    builder.newLine().keyword("ADD").space();
    String keyName = keyInfo.getName();
    if (StringUtil.isNotEmpty(keyName)) {
      builder.keyword("CONSTRAINT").space();
      builder.constraintRef(keyInfo).newLine();
    }
    dialect.sqlDefineForeignKey(builder, keyInfo, matchFull);
    builder.newStatement();

    if (autoFKIndex && StringUtil.isNotEmpty(keyName)) {
      DialectUtils.getAddIndexSQL(builder, keyInfo, "", "", "");
      builder.newStatement();
    }

    return builder;
  }

  /**
   * Shared body of a FOREIGN KEY definition for dialects: local columns, REFERENCES target and
   * referenced columns, optional MATCH FULL, ON DELETE and ON UPDATE actions, and deferrability.
   * Each non-null override argument takes precedence over the matching value stored in keyInfo.
   */
  static DdlBuilder foreignKeyTail(DdlBuilder builder, DatabaseForeignKeyInfo keyInfo,
                                   @Nullable DatabaseForeignKeyInfo.Deferrability deferrabilityOverride,
                                   boolean matchFull,
                                   @Nullable DatabaseForeignKeyInfo.RuleAction deleteOverride,
                                   @Nullable DatabaseForeignKeyInfo.RuleAction updateOverride) {
    boolean first;
    builder.keywords("FOREIGN", "KEY").space();
    first = true;
    // Column lists are written as "( a, b )". The first flag doubles as an "any columns seen"
    // marker, so an empty list writes no parentheses at all.
    for (String name : keyInfo.getColumnNames()) {
      if (first) {
        builder.symbol("(").space();
        first = false;
      } else builder.symbol(",").space();
      builder.columnRef(name);
    }
    if (!first) builder.space().symbol(")").space();

    DatabaseTableLongInfo table = keyInfo.getTable();
    // The owning table's catalog and schema are pushed as the default only around the REFERENCES
    // target, so that reference is written relative to them. Push and pop are guarded by the same
    // null check, which keeps them paired.
    if (table != null) {
      builder.pushDefaultSchema(table.getCatalog(), table.getSchema());
    }

    builder.keyword("REFERENCES").space().qualifiedRefOpt(keyInfo.getRefTableName(), keyInfo.getRefTable());

    if (table != null) {
      builder.popDefaultSchema();
    }
    first = true;
    for (String name : keyInfo.getRefColumnNames()) {
      if (first) {
        builder.space().symbol("(").space();
        first = false;
      } else builder.symbol(",").space();
      builder.columnRef(name);
    }
    if (!first) builder.space().symbol(")");

    if (matchFull) builder.space().keyword("MATCH").space().keyword("FULL");

    constructFKConstraintActionClause(builder, true, deleteOverride != null ? deleteOverride : keyInfo.getDeleteRule());

    constructFKConstraintActionClause(builder, false, updateOverride != null ? updateOverride : keyInfo.getUpdateRule());

    // NOT_DEFERRABLE writes nothing, INITIALLY_DEFERRED writes DEFERRABLE INITIALLY DEFERRED, and
    // any other non-null value writes just DEFERRABLE. A null deferrability adds nothing.
    final DatabaseForeignKeyInfo.Deferrability deferrability = deferrabilityOverride != null ? deferrabilityOverride : keyInfo.getDeferrability();
    if (deferrability != null) {
      if (deferrability != DatabaseForeignKeyInfo.Deferrability.NOT_DEFERRABLE) {
        builder.space().keyword("DEFERRABLE");
      }
      if (deferrability == DatabaseForeignKeyInfo.Deferrability.INITIALLY_DEFERRED) {
        builder.space().keyword("INITIALLY").space().keyword("DEFERRED");
      }
    }
    return builder;
  }

  /**
   * Unlike columnList, the columns go inside parentheses with no inner padding, e.g. UNIQUE (a,
   * b).
   */
  public static DdlBuilder getAddUniqueConstraintSQL(@NotNull DdlBuilder builder,
                                              @NotNull DatabaseTableInfo table,
                                              @NotNull String constraintName,
                                              @NotNull List<DatabaseColumnInfo> columns) {
    //ALTER TABLE Orders ADD CONSTRAINT UQ_Order UNIQUE(OrderID)
    builder.keyword("ALTER").space().keyword("TABLE");
    builder.space();
    builder.qualifiedRef(table);
    builder.newLine();
    builder.space();
    builder.keyword("ADD").space().keyword("CONSTRAINT");
    builder.space();
    builder.constraintRef(constraintName);
    builder.space();
    builder.keyword("UNIQUE");
    builder.space().symbol("(");
    appendColumnList(builder, columns);
    builder.symbol(")");
    return builder;
  }

  /**
   * The target name goes through newName rather than columnRef, since it names a column that
   * doesn't exist yet.
   */
  public static DdlBuilder getColumnNameAlterSQL(@NotNull DdlBuilder builder,
                                          @NotNull DatabaseColumnInfo from,
                                          @NotNull String toName,
                                          @NotNull String alterClause,
                                          @NotNull String renameToClause) {
    //ALTER TABLE distributors RENAME COLUMN address TO city;
    builder.keyword("ALTER").space().keyword("TABLE").space();
    builder.qualifiedRef(from.getTable());
    builder.space();
    builder.keyword(alterClause);
    builder.space();
    builder.columnRef(from);
    builder.space();
    builder.keyword(renameToClause);
    builder.space();
    builder.newName(toName);
    return builder;
  }

  /**
   * Emits ALTER TABLE t <alterClause> c [type] <defaultClause> value. Nothing here checks whether
   * the column has a default; its current default string is handed to addDefaultValue as is.
   */
  public static DdlBuilder getColumnDefaultAlterSQL(@NotNull DdlBuilder builder,
                                             @NotNull DatabaseColumnInfo column,
                                             String alterClause,
                                             boolean specifyType,
                                             String defaultClause) {
    builder.keyword("ALTER").space().keyword("TABLE").space();
    builder.qualifiedRef(column.getTable());
    builder.space();
    builder.keyword(alterClause);
    builder.space();
    builder.columnRef(column);
    builder.space();
    if (specifyType) {
      builder.type(column).space();
    }
    builder.keyword(defaultClause);
    builder.space();
    addDefaultValue(builder, column);
    return builder;
  }

  /**
   * Passes the column's default string unchanged to builder.literal. No quoting or escaping is
   * done here, so the stored default must already be valid SQL text.
   */
  static void addDefaultValue(DdlBuilder builder, DatabaseColumnInfo column) {
     String value = column.getDefault();
     builder.literal(value);
  }

  /**
   * repeatColumn writes the column reference twice, for syntaxes that name the column before and
   * after the change. An empty setClause drops the keyword between the column and its new type.
   */
  @NotNull
  public static DdlBuilder getColumnTypeAlterSQL(@NotNull DdlBuilder builder, @NotNull String alterClause, @NotNull String setClause, boolean repeatColumn, @NotNull DatabaseColumnInfo to) throws UnsupportedOperationException {
      builder.keywords("ALTER", "TABLE").space();
      builder.qualifiedRef(to.getTable());
      builder.space();
      builder.keyword(alterClause);
      builder.space();
      if (repeatColumn) {
          builder.columnRef(to);
          builder.space();
      }
      builder.columnRef(to);
      builder.space();
      if (!setClause.isEmpty()) {
          builder.keyword(setClause);
          builder.space();
      }
      builder.type(to);
      return builder;
  }

  /**
   * useConstraintName chooses DROP CONSTRAINT <pk name> over the nameless DROP PRIMARY KEY form.
   * CASCADE can follow either form.
   */
  public static DdlBuilder getDropPrimaryKeySQL(@NotNull DdlBuilder builder,
                                         @NotNull DatabaseTableKeyInfo pk,
                                         boolean useConstraintName,
                                         boolean cascadeConstraints) {
    builder.keyword("ALTER").space().keyword("TABLE").space();
    builder.qualifiedRef(pk.getTable());
    if (useConstraintName) {
      builder.space().keyword("DROP").space().keyword("CONSTRAINT").space();
      builder.constraintRef(pk);

    } else {
      builder.space().keywords("DROP", "PRIMARY", "KEY");
    }
    if (cascadeConstraints) {
      builder.space().keyword("CASCADE");
    }
    return builder;
  }

  /**
   * cascade is three-state: null writes no clause, true writes CASCADE, false writes RESTRICT.
   * onTable appends ON <table> for dialects that scope index names to a table. The index name is
   * written through qualifiedRefOpt with the table as context.
   */
  public static DdlBuilder getDropIndexSQL(@NotNull DdlBuilder builder,
                                    @NotNull DatabaseTableInfo table,
                                    @NotNull String indexName,
                                    @Nullable Boolean cascade,
                                    boolean onTable) {
    builder.keyword("DROP").space().keyword("INDEX");
    builder.space();
    builder.qualifiedRefOpt(indexName, table);
    if (cascade != null) {
      builder.space().keyword(cascade ? "CASCADE" : "RESTRICT");
    }
    if (onTable) {
      builder.space().keyword("ON").space().qualifiedRef(table);
    }
    return builder;
  }

  /**
   * Same three-state cascade handling as getDropIndexSQL: null writes nothing, true CASCADE, false
   * RESTRICT.
   */
  public static DdlBuilder getDropSequenceSQL(@NotNull DdlBuilder builder,
                                       @NotNull DatabaseTableInfo sequence,
                                       @Nullable Boolean cascade) {
    builder.keywords("DROP", "SEQUENCE").space().qualifiedRef(sequence);
    if (cascade != null) {
      builder.space().keyword(cascade ? "CASCADE" : "RESTRICT");
    }
    return builder;
  }

  public static DdlBuilder getDropConstraintSQL(@NotNull DdlBuilder builder,
                                         @NotNull DatabaseTableLongInfo table,
                                         @NotNull String constraintName) {
    return builder.keyword("ALTER").space().keyword("TABLE").space().qualifiedRef(table).space().
        keyword("DROP").space().keyword("CONSTRAINT").space().constraintRef(constraintName);
  }

  /**
   * Same three-state cascade handling as getDropSequenceSQL.
   */
  public static DdlBuilder getDropViewSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @Nullable Boolean cascade) {
    builder.keyword("DROP").space().keyword("VIEW").space().qualifiedRef(view);
    if (cascade != null) {
      builder.space();
      builder.keyword(cascade ? "CASCADE" : "RESTRICT");
    }
    return builder;
  }

  /**
   * Writes only part of the PostgreSQL grammar above: UNIQUE, the index name, the table, optional
   * USING method, the column list, optional TABLESPACE and an optional raw WHERE predicate. The
   * index name is written unqualified, and an empty string turns off each optional part.
   */
  public static DdlBuilder getAddIndexSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo index, @NotNull String accessMethod, @NotNull String tablespace, @NotNull String constraints) {

    // For PostgreSQL:
    // CREATE [ UNIQUE ] INDEX [ CONCURRENTLY ] [ name ] ON [ ONLY ] table_name [ USING method ]
    // ( { column_name | ( expression ) } [ COLLATE collation ] [ opclass [ ( opclass_parameter = value [, ...] ) ] ] [ ASC | DESC ] [ NULLS { FIRST | LAST } ] [, ...] )
    // [ INCLUDE ( column_name [, ...] ) ]
    // [ WITH ( storage_parameter = value [, ... ] ) ]
    // [ TABLESPACE tablespace_name ]
    // [ WHERE predicate ]

    builder.keyword("CREATE").space();
    // The access method is written as plain text, not as a keyword or identifier.
    if (index.isUnique()) {
      builder.keyword("UNIQUE").space();
    }
    builder.keyword("INDEX").space();
    builder.identifier(index.getName());
    builder.space().keyword("ON").space().qualifiedRef(index.getTable()).space();
    if (!accessMethod.isEmpty()) {
      builder.keyword("USING").space();
      builder.plain(accessMethod).space();
    }
    columnList(builder, index.getColumnNames());
    if (!tablespace.isEmpty()) {
      builder.newLine().space().keyword("TABLESPACE")
          .space().ref(null, tablespace);
    }
    if (!constraints.isEmpty()) {
      builder.newLine().space().keyword("WHERE").space()
          .plain(constraints);
    }
    return builder;
  }

  /**
   * Builds a new DatabaseTableFieldData that copies the type, JDBC type, length, precision,
   * nullability and table but takes the new name. Only DatabaseTableFieldData inputs are handled.
   */
  @NotNull
  public static DatabaseColumnInfo getRenamedColumn(@NotNull final DatabaseColumnInfo info, final String newColumnName ) {
    if (info instanceof DatabaseTableFieldData) {
      DatabaseTableFieldData renamed = new DatabaseTableFieldData(newColumnName,
              info.getSqlType(), info.getJdbcType(), info.getLength(), info.getPrecision(),
              info.isNullable(),
              (DatabaseTableData) info.getTable());
      return renamed;
    }
    assert false: "info is not instance of DatabaseTableFieldData";
    return null;
  }

  /**
   * The new name goes through qualifiedRefOpt with the original table as context.
   */
  public static DdlBuilder getRenameTableSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newTableName) {
    builder.keyword("ALTER").space().keyword("TABLE").space();
    builder.qualifiedRef(table);
    builder.space().keyword("RENAME").space().keyword("TO").space();
    builder.qualifiedRefOpt(newTableName, table);
    return builder;
  }

  public static DdlBuilder getDropForeignKeySQL(@NotNull DdlBuilder builder, @NotNull String fkName, @NotNull DatabaseTableInfo table) {
    builder.keyword("ALTER").space().keyword("TABLE").space().qualifiedRef(table);
    builder.space().keyword("DROP").space().keyword("CONSTRAINT").space().constraintRef(fkName);
    return builder;
  }

  /**
   * Overload that leaves key creation on.
   */
  @NotNull
  public static DdlBuilder getCreateTableSQL(@NotNull DdlBuilder builder, @NotNull List<? extends DatabaseTableLongInfo> tables, boolean constraintsAtEnd, @NotNull DatabaseDialect dialect) {
    return getCreateTableSQL(builder, tables, constraintsAtEnd, false, dialect);
  }
  /**
   * Writes one CREATE TABLE per input table, separated by newStatement. The statements that add
   * foreign keys and indices come either right after each table or, with constraintsAtEnd, after
   * all tables, so keys can refer to tables created later in the list. suppressKeysCreation skips
   * inline foreign keys and every trailing constraint or index statement.
   */
  @NotNull
  public static DdlBuilder getCreateTableSQL(@NotNull DdlBuilder builder, @NotNull List<? extends DatabaseTableLongInfo> tables, boolean constraintsAtEnd, boolean suppressKeysCreation, @NotNull DatabaseDialect dialect) {
    // && binds tighter than ||: foreign keys go inside CREATE TABLE when the list holds a single
    // table that has foreign keys, or whenever the dialect can't add them later with ALTER TABLE.
    // An empty list short-circuits before tables.get(0).
    boolean fkInside = tables.size() == 1 && !tables.get(0).getForeignKeys().isEmpty() || !dialect.supportsAddForeignKeyConstraint();
    boolean firstTable = true;
    for (DatabaseTableLongInfo tableInfo : tables) {
      if (firstTable) firstTable = false;
      else builder.newStatement();
      builder.keyword("CREATE").space().keyword("TABLE").space();
      builder.qualifiedRef(tableInfo);
      builder.newLine().symbol("(");
      // In JDBC-ODBC mode primary keys are skipped entirely, so every column is defined without
      // PRIMARY KEY and no table-level key is written.
      DatabaseTableKeyInfo pkInfo = builder.isJdbcOdbc() ? null: tableInfo.getPrimaryKey();
      String[] pkColumnNames = pkInfo == null? ArrayUtil.EMPTY_STRING_ARRAY : pkInfo.getColumnNames();
      final List<? extends DatabaseColumnInfo> infos = tableInfo.getColumns();
      boolean first = true;
      for (DatabaseColumnInfo columnInfo : builder.sortKeysIfNeeded(infos)) {
        if (first) first = false;
        else builder.symbol(",");
        builder.newLine().tab();
        // A single-column key is written inline on its column by the dialect. The name match
        // ignores case, so key column "ID" matches column "id".
        boolean isSinglePk = pkColumnNames.length == 1 && Comparing.strEqual(pkColumnNames[0], columnInfo.getName(), false);
        dialect.sqlDefineColumn(builder, columnInfo, isSinglePk);
      }
      // Composite keys get a separate table-level clause, e.g. key columns a and b give ", PRIMARY
      // KEY ( a, b )".
      if (pkColumnNames.length > 1) {
        builder.symbol(",").newLine().tab();
        builder.keywords("PRIMARY", "KEY").space();
        columnList(builder, pkColumnNames);
      }
      if (fkInside && !suppressKeysCreation) {
        for (DatabaseForeignKeyInfo foreignKeyInfo : tableInfo.getForeignKeys()) {
          builder.symbol(",").newLine();
          builder.tab();
          dialect.sqlDefineForeignKey(builder, foreignKeyInfo, false);
        }
      }
      // Views get no index clauses. Only unnamed indices are written inline here as INDEX (...);
      // named ones become separate CREATE INDEX statements.
      if (tableInfo.getTableType() != TableType.VIEW) {
        for (DatabaseTableKeyInfo index : tableInfo.getIndices()) {
          String indexName = index.getName();
          if (StringUtil.isNotEmpty(indexName)) continue; //named indices are created separately by createIndices
          builder.symbol(",").newLine();
          builder.tab();
          if (index.isUnique()) builder.keyword("UNIQUE").space();
          builder.keyword("INDEX").space();
          columnList(builder, index.getColumnNames());
        }
      }
      builder.newLine().symbol(")");
      // Per-table constraint and index statements are written only when not deferred to the end,
      // not suppressed, and not in JDBC-ODBC mode.
      if (!builder.isJdbcOdbc() && !(constraintsAtEnd || suppressKeysCreation)) {
        createConstraintsAndIndices(builder, tableInfo, tables, fkInside, dialect);
      }
    }
    // Deferred pass that writes every table's constraint and index statements after all CREATE
    // TABLE statements. This branch checks only the two flags, not JDBC-ODBC mode.
    if (constraintsAtEnd && !suppressKeysCreation) {
      for (DatabaseTableLongInfo tableInfo : tables) {
        createConstraintsAndIndices(builder, tableInfo, tables, fkInside, dialect);
      }
    }
    return builder;
  }

  /**
   * Foreign keys already written inside CREATE TABLE (fkInside) aren't added again. Named indices
   * are always created. Whether keys pointing outside the table list are kept depends on the
   * builder's skipExternalReferences setting.
   */
  private static void createConstraintsAndIndices(@NotNull DdlBuilder builder, @NotNull DatabaseTableLongInfo tableInfo, @NotNull List<? extends DatabaseTableLongInfo> tables, boolean fkInside, @NotNull DatabaseDialect dialect) {
    if (!fkInside) {
      createConstraints(builder, tableInfo, tables, !builder.skipExternalReferences(), dialect);
    }
    createIndices(builder, tableInfo);
  }

  /**
   * Writes "( a, b )" with a space inside each parenthesis. An empty array still writes the
   * parentheses.
   */
  private static void columnList(DdlBuilder builder, String[] columnNames) {
    builder.symbol("(").space();
    boolean first = true;
    for (String pk : columnNames) {
      if (first) first = false;
      else builder.symbol(",").space();
      builder.columnRef(pk);
    }
    builder.space().symbol(")");
  }

  /**
   * A single-column primary key gets PRIMARY KEY and no DEFAULT clause. Other columns get DEFAULT
   * only when the default is non-null and non-empty. NOT NULL is added for any non-nullable
   * column, key or not.
   */
  public static DdlBuilder getColumnDefinitionSQL(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, boolean isSinglePkColumn) {
    builder.columnRef(column);
    builder.space();
    builder.type(column);
    boolean isNullable = column.isNullable();
    if (isSinglePkColumn) {
      builder.space().keywords("PRIMARY", "KEY");
    } else {
      String defaultVal = column.getDefault();
      if (defaultVal != null && !defaultVal.isEmpty()) {
        builder.space().keyword("DEFAULT").space();
        addDefaultValue(builder, column);
      }
    }
    if (!isNullable) {
      builder.space().keywords("NOT", "NULL");
    }
    return builder;
  }

  /**
   * Writes the index name through qualifiedRefOpt, and the column list has no spaces, e.g. CREATE
   * UNIQUE INDEX i ON t(a,b).
   */
  public static DdlBuilder getCreateIndexSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo index) {
    builder.keyword("CREATE").space();
    if (index.isUnique()) builder.keyword("UNIQUE").space();
    builder.keyword("INDEX").space();
    builder.qualifiedRefOpt(index.getName(), index.getTable());
    builder.space().keyword("ON").space();
    builder.qualifiedRef(index.getTable());
    builder.symbol("(");
    boolean first = true;
    for (String column : index.getColumnNames()) {
      if (first) first = false; else builder.symbol(",");
      builder.columnRef(column);
    }
    builder.symbol(")");
    return builder;
  }

  /**
   * The definition is appended as plain text. The WITH <checkOption> CHECK OPTION line, e.g. WITH
   * LOCAL CHECK OPTION, is added only when the dialect supports check options and checkOption is
   * non-empty.
   */
  public static DdlBuilder getCreateViewSQL(@NotNull DdlBuilder builder,
                             @NotNull DatabaseTableInfo view,
                             @NotNull String definition,
                             @NotNull String checkOption,
                             @NotNull DatabaseDialect dialect) {
    builder.keyword("CREATE").space().keyword("VIEW").space().qualifiedRef(view).space().keyword("AS").space().plain(definition);
    if (dialect.supportsCheckOptionsForViews() && !checkOption.isEmpty()) {
      builder.newLine().keyword("WITH").space().keyword(checkOption).space().keyword("CHECK").space().keyword("OPTION");
    }
    return builder;
  }

  /**
   * Each clause is written only when its string is non-empty. Clause keywords and their values are
   * separate arguments, so a keyword such as NO MINVALUE can be written without a value. Numeric
   * values are written through literal.
   */
  public static DdlBuilder getCreateSequenceSQL(@NotNull DdlBuilder builder,
                                 @NotNull DatabaseTableInfo sequence,
                                 @NotNull String increment,
                                 @NotNull String minimumClause,
                                 @NotNull String minimum,
                                 @NotNull String maximumClause,
                                 @NotNull String maximum,
                                 @NotNull String start,
                                 @NotNull String cache,
                                 @NotNull String cycleClause) {
    builder.keyword("CREATE").space().keyword("SEQUENCE").space();
    builder.qualifiedRef(sequence);
    if (!increment.isEmpty()) {
      builder.space().keyword("INCREMENT").space().keyword("BY").space().literal(increment);
    }
    if (!minimumClause.isEmpty()) {
      builder.space().keyword(minimumClause);
    }
    if (!minimum.isEmpty()) {
      builder.space().literal(minimum);
    }
    if (!maximumClause.isEmpty()){
        builder.space().keyword(maximumClause);
    }
    if (!maximum.isEmpty()) {
        builder.space().literal(maximum);
    }
    if (!start.isEmpty()) {
        builder.space().keywords("START", "WITH");
        builder.space().literal(start);
    }
    if (!cache.isEmpty()) {
        builder.space().keyword("CACHE");
        builder.space().literal(cache);
    }
    if (!cycleClause.isEmpty()) {
      builder.space().keyword(cycleClause);
    }
    return builder;
  }

  /**
   * Picks the MIN/MAX keywords from whether a value was given: minimum "1" gives MINVALUE 1, and
   * an empty minimum gives NO MINVALUE with no value.
   */
  public static DdlBuilder getCreateSequenceSQL(@NotNull DdlBuilder builder,
                                 @NotNull DatabaseTableInfo sequenceName,
                                 @NotNull String increment,
                                 @NotNull String minimum,
                                 @NotNull String maximum,
                                 @NotNull String start,
                                 @NotNull String cache,
                                 @NotNull String cycleClause) {
    return getCreateSequenceSQL(builder, sequenceName, increment,
            !minimum.isEmpty() ? "MINVALUE" : "NO MINVALUE", minimum,
            !maximum.isEmpty() ? "MAXVALUE" : "NO MAXVALUE", maximum,
            start, cache, cycleClause);
  }

  /**
   * Unlike the CREATE form, MINVALUE/NO MINVALUE and MAXVALUE/NO MAXVALUE are always written. For
   * example, increment "2" with every other argument empty gives ALTER SEQUENCE s, newline,
   * INCREMENT BY 2 NO MINVALUE NO MAXVALUE. RESTART and CACHE values are written as plain text
   * rather than literals.
   */
  public static DdlBuilder getAlterSequenceSQL(@NotNull final DdlBuilder builder,
                                @NotNull final DatabaseTableInfo sequence,
                                @NotNull final String increment,
                                @NotNull final String minimum,
                                @NotNull final String maximum,
                                @NotNull final String restart,
                                @NotNull final String cache,
                                @NotNull final String cycleClause) {
      /* ALTER SEQUENCE seq_name
      [ INCREMENT BY increment ]
      [ MINVALUE minvalue | NO MINVALUE ]
      [ MAXVALUE maxvalue | NO MAXVALUE ]
      [ RESTART WITH restart ]
      [ CACHE cache ]
      [ [ NO ] CYCLE ] */

      builder.keywords("ALTER", "SEQUENCE").space();
      builder.qualifiedRef(sequence).newLine();
      if (!increment.isEmpty()) {
          builder.keywords("INCREMENT", "BY").space();
          builder.literal(increment).space();
      }
      if (!minimum.isEmpty()) {
          builder.keyword("MINVALUE").space();
          builder.literal(minimum).space();
      }
      else {
          builder.keywords("NO", "MINVALUE").space();
      }
      if (!maximum.isEmpty()) {
          builder.keyword("MAXVALUE").space();
          builder.literal(maximum).newLine();
      }
      else {
          builder.keywords("NO", "MAXVALUE").newLine();
      }
      if (!restart.isEmpty()) {
          builder.keywords("RESTART", "WITH").space();
          builder.plain(restart).space();
      }
      if (!cache.isEmpty()) {
          builder.keyword("CACHE").space();
          builder.plain(cache).space();
      }
      if (!cycleClause.isEmpty()) {
          builder.keyword(cycleClause);
      }
      return builder;
  }

  /**
   * An empty query returns the builder untouched. The column list is optional, and the query, such
   * as a SELECT, is appended as plain text after it.
   */
  @NotNull
  public static DdlBuilder getInsertIntoSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo tableInfo, @NotNull List<String> columns, @NotNull String query) {
      if (query.isEmpty()) return builder;
      builder.keyword("INSERT").space().keyword("INTO").space().qualifiedRef(tableInfo);
      if (!columns.isEmpty()) {
          columnList(builder.space(), ArrayUtil.toStringArray(columns));
      }
      builder.space().plain(query);
      return builder;
  }

   /**
    * Emits one UPDATE statement per SET column, pairing set column i with WHERE pair i and, in the
    * subquery form, with source table i. Both SET lists empty means nothing is written. Otherwise
    * the SET lists must match in size, as must the WHERE lists, or IllegalArgumentException is
    * thrown.
    */
   @NotNull
   public static DdlBuilder getUpdateSQL(
              @NotNull DdlBuilder builder, boolean isFromTablesEmpty, boolean withAlias, @NotNull String tableName,
              @NotNull List<String> setColumns, @NotNull List<String> setValues,
              @NotNull List<String> fromTables, @NotNull List<String> whereColumns,
              @NotNull List<String> whereValues) {

       if (setColumns.isEmpty() && setValues.isEmpty()) return builder;
       if (setColumns.size() != setValues.size()) {
           throw new IllegalArgumentException("The amount of SET columns and values must be the same!");
       }
       if (whereColumns.size() != whereValues.size()) {
           throw new IllegalArgumentException("The amount of WHERE columns and values must be the same!");
       }

      // Literal form: UPDATE t SET c = 'v' WHERE w = 'x'. The set value and the where value both
      // go through literal.
      if (isFromTablesEmpty) {
          for (int i = 0; i < setColumns.size(); i++) {
              builder.keyword("UPDATE").space();
              builder.identifier(tableName).space().keyword("SET").space();
              builder.columnRef(setColumns.get(i)).space();
              builder.symbol("=").space();
              builder.literal(setValues.get(i));
              builder.space().keyword("WHERE").space();
              builder.columnRef(whereColumns.get(i)).space();
              builder.symbol("=").space();
              builder.literal(whereValues.get(i));
              builder.newStatement();
          }
      }
     else {
          // with aliases the updated table is named dest and the source table src
          for (int i = 0; i < setColumns.size(); i++) {
              builder.keyword("UPDATE").space();
              builder.identifier(tableName).space();
              if (withAlias) {
                  builder.alias("dest").space();
              }
              builder.keyword("SET").space().columnRef(setColumns.get(i))
                     .space();
              builder.symbol("=").space().symbol("(").keyword("SELECT").space();
              if (withAlias) {
                  builder.alias("src").symbol(".");
              }
              builder.columnRef(setColumns.get(i)).space();
              builder.keyword("FROM").space();
              builder.identifier(fromTables.get(i)).space();
              if (withAlias) {
                  builder.alias("src").space();
              }
              builder.keyword("WHERE").space();
              if (withAlias) {
                  builder.alias("src");
              }
              else {
                  builder.identifier(fromTables.get(i));
              }
              builder.symbol(".");
              builder.columnRef(whereColumns.get(i)).space();
              builder.symbol("=").space();
              if (withAlias) {
                  builder.alias("dest");
              }
              else {
                  builder.identifier(tableName);
              }
              builder.symbol(".");
              builder.columnRef(whereValues.get(i)).symbol(")");
              builder.newStatement();
          }
      }
      return builder;
  }

  /**
   * Views are skipped, as are unnamed indices, which getCreateTableSQL writes inline. Each named
   * index starts with newStatement, so it follows whatever the builder already holds as a separate
   * statement.
   */
  public static void createIndices(@NotNull DdlBuilder builder, @NotNull DatabaseTableLongInfo table) {
    if (table.getTableType() == TableType.VIEW) return;
    for (DatabaseTableKeyInfo index : table.getIndices()) {
      String indexName = index.getName();
      if (StringUtil.isEmpty(indexName)) continue;
      builder.newStatement();
      builder.keyword("CREATE").space();
      if (index.isUnique()) builder.keyword("UNIQUE").space();
      builder.keyword("INDEX").space();
      builder.identifier(indexName);
      builder.space().keyword("ON").space();
      builder.qualifiedRef(table).space();
      columnList(builder, index.getColumnNames());
    }
  }

  /**
   * For each foreign key, writes ALTER TABLE ... ADD followed by the dialect's FOREIGN KEY body,
   * each as a new statement. When external references are excluded, a key is kept only if its
   * referenced table name matches, ignoring case, a table in the list. Schemas are not compared.
   */
  public static void createConstraints(@NotNull DdlBuilder builder, @NotNull DatabaseTableLongInfo tableInfo, @NotNull List<? extends DatabaseTableLongInfo> tables, boolean includeExternalReferences, @NotNull DatabaseDialect dialect) {
    for (DatabaseForeignKeyInfo keyInfo : tableInfo.getForeignKeys()) {
      if (!includeExternalReferences) {
        boolean found = false;
        for (DatabaseTableLongInfo table : tables) {
          if (table.getName().equalsIgnoreCase(keyInfo.getRefTableName())) {
            found = true;
            break;
          }
        }
        if (!found) continue;
      }
      builder.newStatement();
      builder.keyword("ALTER").space().keyword("TABLE").space().qualifiedRef(keyInfo.getTable()).space();
      builder.keyword("ADD").space();
      dialect.sqlDefineForeignKey(builder, keyInfo, false);
    }
  }

  /**
   * A null rule writes nothing. CASCADE, SET_NULL and SET_DEFAULT write ON DELETE or ON UPDATE
   * plus the action, and every other rule falls to the default branch and writes nothing.
   */
  private static void constructFKConstraintActionClause(@NotNull DdlBuilder builder,
                                                        boolean onDelete,
                                                        DatabaseForeignKeyInfo.RuleAction rule) {
    if (rule == null) return;
    final String updateDelete = onDelete ?"DELETE":"UPDATE";
    switch (rule) {
      case CASCADE:
        builder.space().keyword("ON").space().keyword(updateDelete);
        builder.space().keyword("CASCADE");
        break;
      case SET_NULL:
        builder.space().keyword("ON").space().keyword(updateDelete);
        builder.space().keyword("SET").space().keyword("NULL");
        break;
      case SET_DEFAULT:
        builder.space().keyword("ON").space().keyword(updateDelete);
        builder.space().keyword("SET").space().keyword("DEFAULT");
        break;
      default:
        break;
    }
  }

  /**
   * The new column is written with newName and its type. DEFAULT is added only when requested and
   * the default is non-empty.
   */
  public static DdlBuilder getAddColumnSQL(@NotNull DdlBuilder builder,
                                    @NotNull DatabaseColumnInfo column,
                                    boolean addDefaultClause,
                                    boolean supportsNullQualifier,
                                    boolean addNullClause
  ) throws UnsupportedOperationException {
    builder.keyword("ALTER").space().keyword("TABLE").space();
    builder.qualifiedRef(column.getTable());
    builder.space();
    builder.keyword("ADD");
    builder.space();
    builder.newName(column.getName());
    builder.space();
    builder.type(column);

    if (addDefaultClause) {
      String defaultValue = column.getDefault();
      if (StringUtil.isNotEmpty(defaultValue)) {
        builder.space().keyword("DEFAULT").space();
        addDefaultValue(builder, column);
      }
    }
    // No nullability clause is written when both length and precision are -1. Otherwise a
    // non-nullable column gets NOT NULL, and a nullable one gets an explicit NULL only if the
    // dialect supports that qualifier.
    if (addNullClause && (column.getLength() != -1 || column.getPrecision() != -1)) {
        if (!column.isNullable()) builder.space().keyword("NOT").space().keyword("NULL");
        else {
          if (supportsNullQualifier) builder.space().keyword("NULL");
        }
     }
     return builder;
  }

  /**
   * Removes the dialect's quotes around every occurrence of one identifier. For quote characters "
   * and ", identifier FOO turns "FOO" into FOO. Pattern.quote keeps regex characters in the
   * identifier literal, and quoteReplacement stops $ or \ in it from acting as group references.
   * Escaping each quote string with a backslash assumes it is a single character.
   */
  @NotNull
  public static String stripQuotesFromIdentifier(@NotNull DatabaseDialect dialect, @NotNull String identifier, @NotNull String strWithQuotes) {
    StringBuilder tmp = new StringBuilder("\\" + dialect.openQuote());
    tmp.append(Pattern.quote(identifier));
    tmp.append("\\").append(dialect.closeQuote());
    return strWithQuotes.replaceAll(tmp.toString(), Matcher.quoteReplacement(identifier));
  }

  /**
   * Upper-case hex with two characters per byte. Masking with 0xFF turns the signed byte -1 into
   * 255, which gives "FF", and 0x1A gives "1A". An empty array returns "".
   */
  @NotNull
  public static String toHexString(@NotNull final byte[] bytes) {
    final char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      final int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_CHARS[v / 16];
      hexChars[j * 2 + 1] = HEX_CHARS[v % 16];
    }
    return new String(hexChars);
  }
  /**
   * Declared after its use in toHexString, but as a static field it is set when the class
   * initializes, before any static method can run.
   */
  private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * checkOption only acts as a switch: when it is non-empty the fixed text WITH CHECK OPTION is
   * appended, and its own value is not written.
   */
  @NotNull
  public static DdlBuilder getCreateViewWithCheckOptionSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @NotNull String definition,
                                                                    @NotNull String checkOption) {
    builder.keywords("CREATE", "VIEW").space();
    builder.qualifiedRef(view).space();
    builder.keyword("AS").space();
    builder.plain(definition).space();
    if (!checkOption.isEmpty()) {
      builder.keyword("WITH").space();
      builder.keyword("CHECK OPTION");
    }
    return builder;
  }

  /**
   * The HASH keyword is added only for unique indexes, and only when the access method is "hash"
   * in any case. For other methods the method is not written at all.
   */
  static DdlBuilder createIndex(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo index, @NotNull String accessMethod) {
    builder.keyword("CREATE").space();
    if (index.isUnique()) {
      builder.keyword("UNIQUE").space();
      if ("HASH".equalsIgnoreCase(accessMethod)) {
        builder.keyword("HASH").space();
      }
    }
    builder.keyword("INDEX").space();
    builder.identifier(index.getName()).space();
    builder.keyword("ON").space();
    builder.qualifiedRef(index.getTable()).space();
    columnList(builder,index.getColumnNames());
    return builder;
  }

  /**
   * Emits ALTER TABLE t MODIFY c [type] [DEFAULT v]. An empty or null default gives no DEFAULT
   * clause, so the column is written without one.
   */
  @NotNull
  static DdlBuilder columnDefaultAlter(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo info, boolean withType) {
    builder.keywords("ALTER", "TABLE").space();
    builder.qualifiedRef(info.getTable()).space();
    builder.keyword("MODIFY").space();
    builder.columnRef(info);
    if (withType) {
      builder.space().type(info);
    }
    String defaultValue = info.getDefault();
    if (defaultValue != null && !defaultValue.isEmpty()) {
      builder.space().keyword("DEFAULT").space();
      addDefaultValue(builder, info);
    }
    return builder;
  }

    /**
     * RESTART WITH comes before INCREMENT BY, and each is written only when its string is
     * non-empty. Both values are written as literals.
     */
    static DdlBuilder alterSequenceSQL(DdlBuilder builder, DatabaseTableInfo sequence, String increment, String restart) {
        builder.keywords("ALTER", "SEQUENCE").space();
        builder.qualifiedRef(sequence).space();
        if (StringUtil.isNotEmpty(restart)) {
            builder.keywords("RESTART", "WITH").space();
            builder.literal(restart);
        }
        if (StringUtil.isNotEmpty(increment)) {
            builder.space().keywords("INCREMENT", "BY").space();
            builder.literal(increment);
        }
        return builder;
    }

  /**
   * Joins with ";\n" and ends with one more ";", so ["a", "b"] gives "a;\nb;". An empty list gives
   * "" rather than a lone semicolon.
   */
  @NotNull
  public static String sqlConcat(@NotNull List<String> statements) {
    return StringUtil.join(statements, ";\n") + (statements.isEmpty() ? "" : ";");
  }

    /**
     * Writes the column references separated by ", " with no parentheses, so callers supply them.
     * An empty iterable writes nothing.
     */
    public static void appendColumnList(DdlBuilder builder, Iterable<DatabaseColumnInfo> columns) {
        boolean first = true;
        for (DatabaseColumnInfo column : columns) {
            if (first) {
                first = false;
            }
            else {
                builder.symbol(",").space();
            }
            builder.columnRef(column);
        }
    }

    /**
     * String-name counterpart of the overload above. It also writes no parentheses and nothing for
     * an empty array.
     */
    public static void appendColumnList(DdlBuilder builder, String[] columns) {
        boolean first = true;
        for (String column : columns) {
            if (first) {
                first = false;
            } else {
                builder.symbol(",").space();
            }
            builder.columnRef(column);
        }
    }
}

package com.intellij.javaee.dataSource;

import com.intellij.execution.rmi.RemoteUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.CaseMode;
import com.intellij.persistence.database.DatabaseConnectionInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DbVendorUtil;
import com.intellij.persistence.database.ProcedureParameterType;
import com.intellij.persistence.database.ProcedureType;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.jdbc.RemoteResultSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PairProcessor;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.containers.OpenTHashSet;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;

import gnu.trove.THashMap;
import gnu.trove.TObjectHashingStrategy;
import gnu.trove.TObjectIntHashMap;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseSchemaLoader {
  private static final int PER_ELEMENT_LOADING_COUNT = 2;

  static final Comparator<DatabaseElementInfo> ELEMENT_COMPARATOR = new Comparator<DatabaseElementInfo>() {
    public int compare(DatabaseElementInfo o1, DatabaseElementInfo o2) {
      int result;
      if (0 != (result = Comparing.compare(o1.getCatalog(), o2.getCatalog()))) {
        return result;
      }
      if (0 != (result = Comparing.compare(o1.getSchema(), o2.getSchema()))) {
        return result;
      }

      return Comparing.compare(o1.getName(), o2.getName());
    }
  };

  static void loadDataSourceState(final LoaderContext context,
                                  DataSource.State state,
                                  final Connection connection, final DatabaseMetaData metaData, ProgressIndicator indicator) throws
                                                                                                                            SQLException {

    final PairProcessor<String, String> schemaFilter = getSchemaFilter(context.getDataSource().getSchemaName());
    TreeSet<DatabaseSchema> schemasToLoad = getSchemasToLoad(connection, metaData, schemaFilter, context);
    TreeSet<DatabaseTableData> newTables = new TreeSet<DatabaseTableData>(ELEMENT_COMPARATOR);
    TreeSet<DatabaseProcedure> newProcedures = new TreeSet<DatabaseProcedure>(ELEMENT_COMPARATOR);
    if (!state.schemas.containsAll(schemasToLoad) || context.load(null, null) && !schemasToLoad.containsAll(state.schemas)) {
      state = updateUI(context, state, schemaFilter, newTables, newProcedures, schemasToLoad);
    }

    List<DatabaseTableData> tables = new ArrayList<DatabaseTableData>();
    List<DatabaseProcedure> procedures = new ArrayList<DatabaseProcedure>();
    if (schemasToLoad.isEmpty()) {
      for (DatabaseTableData o : state.tables) {
        if (context.load(o) && schemaFilter.process(o.getCatalog(), o.getSchema())) tables.add(o);
      }
      for (DatabaseProcedure o : state.procedures) {
        if (context.load(o) && schemaFilter.process(o.getCatalog(), o.getSchema())) procedures.add(o);
      }
    }
    else {
      Pattern tablePattern;
      try {
        String pattern = context.getDataSource().getTablePattern();
        tablePattern = StringUtil.isEmpty(pattern) ? null : Pattern.compile(pattern);
      }
      catch (PatternSyntaxException e) {
        context.getErrorHandler().addError(context.getDataSource().getTablePattern(), e);
        tablePattern = null;
      }
      for (DatabaseSchema schemaPair : schemasToLoad) {
        if (!context.loadTables()) continue;
        String[] types = getAllTableTypes(metaData, context.getErrorHandler());
        if (!Comparing.equal(schemaPair.getName(), "dbo", false) && DbVendorUtil.isSybase(context.getDataSource())) {
          types = ArrayUtil.remove(types, "SYSTEM TABLE");
        }
        tables.addAll(loadTableList(context, schemaPair, tablePattern, types, state.tables, metaData, indicator));
      }
      for (DatabaseSchema schemaPair : schemasToLoad) {
        if (!context.loadProcedures()) continue;
        procedures.addAll(loadProcedures(context, schemaPair, state.procedures, metaData, indicator));
      }
    }

    for (boolean flag : new boolean[]{false, true}) {
      for (Map.Entry<DatabaseSchema, List<DatabaseTableData>> entry : classifySchemas(tables).entrySet()) {
        loadElementDetails(context, entry.getValue(), DatabaseTableData.class, entry.getKey(), flag, metaData, indicator);
        newTables.addAll(entry.getValue());
      }
      if (!flag) {
        newProcedures.addAll(state.procedures);
      }
      state = updateUI(context, state, schemaFilter, newTables, newProcedures, schemasToLoad);
      if (!flag) {
        newProcedures.clear();
      }
      for (Map.Entry<DatabaseSchema, List<DatabaseProcedure>> entry : classifySchemas(procedures).entrySet()) {
        loadElementDetails(context, entry.getValue(), DatabaseProcedure.class, entry.getKey(), flag, metaData, indicator);
        newProcedures.addAll(entry.getValue());
      }
      state = updateUI(context, state, schemaFilter, newTables, newProcedures, schemasToLoad);
    }
  }

  static DataSource.State updateUI(final LoaderContext context,
                                   DataSource.State oldState, PairProcessor<String, String> schemaFilter,
                                   TreeSet<DatabaseTableData> newTables,
                                   TreeSet<DatabaseProcedure> newProcedures,
                                   TreeSet<DatabaseSchema> newSchemas) {
    newTables = (TreeSet<DatabaseTableData>)newTables.clone();
    newProcedures = (TreeSet<DatabaseProcedure>)newProcedures.clone();
    newSchemas = (TreeSet<DatabaseSchema>)newSchemas.clone();

    for (DatabaseTableData o : oldState.tables) {
      if (!newTables.contains(o) && schemaFilter.process(o.getCatalog(), o.getSchema()) &&
          !context.load(o.getCatalog(), o.getSchema()) &&
          !context.load(o)) {
        newTables.add(o);
      }
    }
    for (DatabaseProcedure o : oldState.procedures) {
      if (!newProcedures.contains(o) && schemaFilter.process(o.getCatalog(), o.getSchema()) &&
          !context.load(o.getCatalog(), o.getSchema()) &&
          !context.load(o)) {
        newProcedures.add(o);
      }
    }
    for (DatabaseSchema o : oldState.schemas) {
      if (!newSchemas.contains(o) && schemaFilter.process(o.getCatalog(), o.getName()) &&
          !context.load(o.getCatalog(), o.getName())) newSchemas.add(o);
    }

    for (DatabaseTableData tableData : newTables) {
      tableData.resolveReferences(newTables);
    }
    computeExportedKeysManually(newTables);
    final DataSource.State state = new DataSource.State(newTables, newProcedures, newSchemas);
    context.getDataSource().updateState(state);

    ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            context.updateUi();
          }
        });
    return state;
  }

  private static void computeExportedKeysManually(Collection<DatabaseTableData> newTables) {
    for (DatabaseTableData tableData : newTables) {
      tableData.getExportedKeys().clear();
    }
    for (DatabaseTableData tableData : newTables) {
      for (DatabaseForeignKey key : tableData.getForeignKeys()) {
        DatabaseTableLongInfo refTable = key.getRefTable();
        if (refTable instanceof DatabaseTableData) {
          List<DatabaseTableKey> keys = ((DatabaseTableData)refTable).getExportedKeys();
          DatabaseTableFieldData[] columns = new DatabaseTableFieldData[key.getRefColumnNames().length];
          for (int i = 0; i < columns.length; i++) {
            columns[i] = (DatabaseTableFieldData)key.getRefColumn(i);
          }
          DatabaseTableKey exportedKey = new DatabaseTableKey(key.getTable());
          exportedKey.setName(key.getName());
          exportedKey.setUnique(key.isUnique());
          exportedKey.setColumnNames(key.getColumnNames());
          keys.add(exportedKey);
        }
      }
    }
  }


  private static void loadTableState(LoaderContext context, DatabaseTableData.State state, DatabaseTableData table,
                                     DatabaseMetaData metaData) {
    final TableType tableType = TableType.findByName(table.getType());
    if (!TableType.isTable(tableType)) {
      return;
    }

    HashSet<String> visitedKeys = new HashSet<>();

    String pkName = null;
    TreeMap<Integer, String> primaryKeys = new TreeMap<Integer, String>();
    ResultSetWrapper primaryKeysRS = null;
    try {
      primaryKeysRS = ResultSetWrapper.wrap(metaData.getPrimaryKeys(table.getCatalog(), table.getSchema(), table.getName()));
      while (primaryKeysRS.next()) {
        String columnName = primaryKeysRS.getString("COLUMN_NAME", 4);
        int pkIndex = primaryKeysRS.getShort("KEY_SEQ", 5);

        pkName = primaryKeysRS.getString("PK_NAME", 6);
        visitedKeys.add(pkName);
        while (primaryKeys.containsKey(pkIndex)) {
          pkIndex++;
        }
        primaryKeys.put(pkIndex, columnName);
      }
    }
    catch (Exception ex) {
      context.getErrorHandler().addError(DbUtil.getElementQualifiedName(table), ex);
    }
    finally {
      ResultSetWrapper.close(primaryKeysRS);
    }
    if (!primaryKeys.isEmpty()) {
      state.primaryKey = new DatabaseTableKey(table);
      state.primaryKey.setName(pkName);
      state.primaryKey.setUnique(true);
      state.primaryKey.setColumnNames(primaryKeys.values().toArray(new String[primaryKeys.size()]));
    }

    List<ForeignKey> importedKeys = new ArrayList<ForeignKey>();
    ResultSetWrapper foreignKeysRS = null;
    try {
      foreignKeysRS = ResultSetWrapper.wrap(metaData.getImportedKeys(table.getCatalog(), table.getSchema(), table.getName()));
      collectForeignKeys(foreignKeysRS, importedKeys, table, true);
    }
    catch (Exception ex) {
      context.getErrorHandler().addError(DbUtil.getElementQualifiedName(table), ex);
    }
    finally {
      ResultSetWrapper.close(foreignKeysRS);
    }
    convertForeignKeys(state, table, importedKeys, true);

    for (ForeignKey relation : importedKeys) {
      visitedKeys.add(relation.RELATION_NAME);
    }
    visitedKeys.remove(null);
    ResultSetWrapper indicesResultSet = null;
    try {
      try {
        indicesResultSet = ResultSetWrapper.wrap(metaData.getIndexInfo(table.getCatalog(), table.getSchema(), table.getName(), false, true));
      }
      catch (SQLException ex) {
        try {
          DataSource dataSource = context.getDataSource();
          DatabaseDialect dialect = dataSource instanceof DatabaseConnectionInfo?
                  DbImplUtil.guessDatabaseDialect((DatabaseConnectionInfo)dataSource) : null;
          indicesResultSet = ResultSetWrapper.wrap(
                  metaData.getIndexInfo(quoteIfNeeded(table.getCatalog(), dataSource, dialect), quoteIfNeeded(table.getSchema(), dataSource, dialect), quoteIfNeeded(table.getName(), dataSource, dialect), false, true));
        }
        catch (SQLException ex2) {
          throw ex;
        }
      }
      while (indicesResultSet.next()) {
        final boolean indexNonUnique = indicesResultSet.getBoolean("NON_UNIQUE", 4);
        final String index_name = indicesResultSet.getString("INDEX_NAME", 6);
        String safeName = StringUtil.notNullize(index_name);
        if (DbVendorUtil.isSQLite(table.getDataSource()) && safeName.startsWith("sqlite_autoindex_")) continue;
        if (DbVendorUtil.isDb2(table.getDataSource()) && "SYSIBM".equalsIgnoreCase(indicesResultSet.getString("INDEX_QUALIFIER", 5))) continue;
        if (DbVendorUtil.isHsql(table.getDataSource()) && safeName.startsWith("SYS_IDX")) continue;
        if (DbVendorUtil.isH2(table.getDataSource()) && (safeName.startsWith("PRIMARY_KEY_") || safeName.startsWith("CONSTRAINT_INDEX_"))) continue;
        if (DbVendorUtil.isDerby(table.getDataSource()) && safeName.matches("SQL\\d{15}")) continue;
        if (visitedKeys.contains(index_name)) continue;
        final short type = indicesResultSet.getShort("TYPE", 7);
        if (type == DatabaseMetaData.tableIndexStatistic) continue;
        String columns = StringUtil.notNullize(indicesResultSet.getString("COLUMN_NAME", 9), "");
        String[] columnNames = DatabaseTableKey.COLUMN_SPLITTER_PATTERN.split(columns, 0);
        if (DbVendorUtil.isSybase(table.getDataSource()) && safeName.matches("^.*_\\d{5,}$") && state.primaryKey != null &&
            ContainerUtil.subtract(ContainerUtil.set(state.primaryKey.getColumnNames()), ContainerUtil.set(columnNames)).isEmpty()) continue;
        if (DbVendorUtil.isMySQL(table.getDataSource())) {
          if (alreadyAddedByForeignKey(state, columnNames) && columnNames.length == 1 && columnNames[0].equalsIgnoreCase(index_name)) continue;
        }
        boolean merged = false;
        for (DatabaseTableKey index : state.indices) {
          if (Comparing.equal(index.getName(), index_name) && index.isUnique() != indexNonUnique) {
            index.setColumnNames(ArrayUtil.mergeArrays(index.getColumnNames(), columnNames));
            merged = true;
            break;
          }
        }
        if (!merged) {
          DatabaseTableKey index = new DatabaseTableKey(table);
          index.setName(index_name);
          index.setUnique(!indexNonUnique);
          index.setColumnNames(columnNames);
          state.indices.add(index);
        }
      }
    }
    catch (Exception ex) {
      context.getErrorHandler().addError(DbUtil.getElementQualifiedName(table), ex);
    }
    finally {
      ResultSetWrapper.close(indicesResultSet);
    }

    ResultSetWrapper versionResultSet = null;
    try {
      versionResultSet = ResultSetWrapper.wrap(metaData.getVersionColumns(table.getCatalog(), table.getSchema(), table.getName()));
      while (versionResultSet.next()) {
        String columnName = versionResultSet.getString("COLUMN_NAME", 2);
        final short type = versionResultSet.getShort("PSEUDO_COLUMN", 8);
        if (type == DatabaseMetaData.versionColumnPseudo) continue;
        DatabaseTableFieldData column = DbUtil.findByName(columnName, state.columns);
        if (column != null) {
          state.versionColumns.add(column.getName());
        }
      }
    }
    catch (Exception ex) {
      context.getErrorHandler().addError(DbUtil.getElementQualifiedName(table), ex);
    }
    finally {
      ResultSetWrapper.close(versionResultSet);
    }
  }

  private static String quoteIfNeeded(@Nullable String name, @NotNull DataSource dataSource, @Nullable DatabaseDialect dialect) {
    assert dataSource != null;
    if (dialect != null) return dialect.quoteIdentifier(name, false, false);
    return dataSource.quoteIdentifierIfNeeded(name);
  }

  public static boolean isFakeName(@Nullable String name) {
    return name != null && StringUtil.startsWith(name, "#FAKE_");
  }

  private static void collectForeignKeys(ResultSetWrapper foreignKeysRS, List<ForeignKey> relations, DatabaseTableData table, boolean imported) throws
                                                                                                                                                   SQLException {
    int counter = 0;
    while (foreignKeysRS.next()) {
      short keySeq = foreignKeysRS.getShort("KEY_SEQ", 9);
      if (keySeq == 0 || keySeq == 1) {
        counter++;
      }
      ForeignKey relationData = new ForeignKey();
      String fkName = foreignKeysRS.getString("FK_NAME", 12);
      relationData.RELATION_NAME = StringUtil.isEmpty(fkName) ? "#FAKE_" + table.getName() + "_" + Integer.toString(counter) : fkName;

      relationData.TARGET_TABLE = foreignKeysRS.getString("PKTABLE_NAME", 3);
      relationData.TARGET_SCHEMA = foreignKeysRS.getString("PKTABLE_SCHEM", 2);
      relationData.TARGET_CATALOG = foreignKeysRS.getString("PKTABLE_CAT", 1);
      relationData.TARGET_COLUMN = foreignKeysRS.getString("PKCOLUMN_NAME", 4);

      relationData.SOURCE_TABLE = foreignKeysRS.getString("FKTABLE_NAME", 7);
      relationData.SOURCE_SCHEMA = foreignKeysRS.getString("FKTABLE_SCHEM", 6);
      relationData.SOURCE_CATALOG = foreignKeysRS.getString("FKTABLE_CAT", 5);
      relationData.SOURCE_COLUMN = foreignKeysRS.getString("FKCOLUMN_NAME", 8);

      relationData.UPDATE_RULE = foreignKeysRS.getShort("UPDATE_RULE", 10);
      relationData.DELETE_RULE = foreignKeysRS.getShort("DELETE_RULE", 11);
      relationData.DEFERRABILITY = foreignKeysRS.getShort("DEFERRABILITY", 14);
      relationData.KEY_SEQ = keySeq;

      relations.add(relationData);
    }
  }

  private static boolean alreadyAddedByForeignKey(DatabaseTableData.State state, String[] columnNames) {
    for (DatabaseForeignKey foreignKey : state.foreignKeys) {
      boolean equals = ContainerUtil.subtract(ContainerUtil.set(foreignKey.getColumnNames()), ContainerUtil.set(columnNames)).isEmpty();
      if (equals) return true;
    }
    return false;
  }

  private static DatabaseTableFieldData tableColumnFromRow(DatabaseTableData table, ResultSetWrapper columnResultSet) throws SQLException {
    String columnName = columnResultSet.getString("COLUMN_NAME", 4);
    int jdbcType = columnResultSet.getInt("DATA_TYPE", 5, 0);
    String sqlTypeName = StringUtil.notNullize(columnResultSet.getString("TYPE_NAME", 6));
    int length = columnResultSet.getInt("COLUMN_SIZE", 7, 0);
    int precision = columnResultSet.getInt("DECIMAL_DIGITS", 9, 0);
    boolean nullable = columnResultSet.getInt("NULLABLE", 11, 0) != DatabaseMetaData.columnNoNulls;
    String defaultValue = columnResultSet.getString("COLUMN_DEF", 13);

    String remarks = columnResultSet.getString("REMARKS", 12);

    final DatabaseTableFieldData tableFieldData = new DatabaseTableFieldData(columnName, sqlTypeName, jdbcType, length, precision, nullable, table);
    tableFieldData.setDefault(fixDefaultValue(tableFieldData, defaultValue));
    tableFieldData.setRemarks(remarks);
    return tableFieldData;
  }

  @Nullable
  private static String fixDefaultValue(DatabaseTableFieldData tableFieldData, String defaultValue) {
    if (defaultValue == null) {
      return defaultValue;
    }

    int reportedJdbc = tableFieldData.getJdbcType();
    int jdbc = reportedJdbc != Types.OTHER && reportedJdbc != Types.NULL
               ? reportedJdbc
               : SQLUtil.guessJdbcTypeByName(tableFieldData.getSqlType());

    if (jdbc == Types.CHAR || jdbc == Types.CLOB || jdbc == Types.VARCHAR || jdbc == Types.NVARCHAR ||
        jdbc == Types.NCLOB || jdbc == Types.NCHAR || jdbc == Types.DATE || jdbc == Types.TIME || jdbc == Types.TIMESTAMP) {
      if (DbVendorUtil.isOracle(tableFieldData.getTable().getDataSource())) {
        return defaultValue;
      }
      else if (DbVendorUtil.isPostgres(tableFieldData.getTable().getDataSource())) {
        int dotIndex = defaultValue.indexOf("::");
        if (dotIndex == -1) {
          return defaultValue;
        }
        if (defaultValue.startsWith("('") && dotIndex > 4) {
          return defaultValue;
        }
        if (defaultValue.startsWith("''") && defaultValue.endsWith("'")) {
          return defaultValue.substring(1, dotIndex);
        }
        return defaultValue.substring(0, dotIndex);
      }
      else if ((jdbc == Types.DATE || jdbc == Types.TIME || jdbc == Types.TIMESTAMP) && defaultValue.length() > 0 &&
               Character.isLetter(defaultValue.charAt(0))) {
        return defaultValue;
      }
      else if (!StringUtil.startsWithChar(defaultValue, '\'')) {
        return '\'' + defaultValue + '\'';
      }
    }
    else if (jdbc == Types.BIT) {
      if (defaultValue.contains("\0")) {
        return "0";
      }
      else if (defaultValue.contains("\u0001")) {
        return "1";
      }
    }
    return defaultValue;
  }

  private static DatabaseParameter procedureColumnFromRow(DatabaseProcedure procedure,
                                                          ResultSetWrapper columnResultSet) throws SQLException {
    String columnName = columnResultSet.getString("COLUMN_NAME", 4);
    int jdbcType = columnResultSet.getInt("DATA_TYPE", 6, 0);
    String sqlTypeName = StringUtil.notNullize(columnResultSet.getString("TYPE_NAME", 7));
    int length = columnResultSet.getInt("LENGTH", 9, 0);
    int precision = columnResultSet.getInt("PRECISION", 8, 0);
    int charOctetLength = columnResultSet.getInt("CHAR_OCTET_LENGTH", 17, 0);
    boolean nullable = columnResultSet.getInt("NULLABLE", 12, 0) != DatabaseMetaData.procedureNoNulls;
    String defValue = columnResultSet.getString("COLUMN_DEF", 14);
    ProcedureParameterType columnType = ProcedureParameterType.findByID(columnResultSet.getShort("COLUMN_TYPE", 5));
    int index = columnResultSet.getInt("ORDINAL_POSITION", 18, -1);
    DatabaseParameter column = new DatabaseParameter(
      columnType,
      columnName,
      sqlTypeName,
      jdbcType,
      charOctetLength != 0 ? charOctetLength : length,
      precision,
      nullable,
      procedure);
    column.setIndex(index);
    column.setDefault(defValue);
    return column;
  }

  static <T extends DatabaseElementInfo> Map<DatabaseSchema, List<T>> classifySchemas(List<T> elements) {
    return classify(elements.iterator(), new Convertor<T, DatabaseSchema>() {
      public DatabaseSchema convert(T o) {
        return getDatabaseSchema(o);
      }
    });
  }

  private static DatabaseSchema getDatabaseSchema(DatabaseElementInfo o) {
    return new DatabaseSchema(StringUtil.nullize(o.getCatalog()), StringUtil.nullize(o.getSchema()));
  }

  private static boolean elementExists(DatabaseElementInfo element, DatabaseMetaData metaData) {
    boolean result = false;
    try {
      String catalog = element.getCatalog();
      String schema = element.getSchema();
      ResultSet rs;
      if (element instanceof DatabaseTableData) {
        rs = metaData.getTables(catalog, schema, element.getName(), new String[]{((DatabaseTableData)element).getType()});
        result = rs.next();
      }
      else if (element instanceof DatabaseProcedure) {
        catalog = StringUtil.isEmpty(metaData.getCatalogTerm()) ? ((DatabaseProcedure)element).getPackage() : catalog;
        rs = metaData.getProcedures(catalog, schema, element.getName());
        result = rs.next();
        if (!result && DbVendorUtil.isSybase(((DatabaseProcedure)element).getDataSource())) {
          SQLUtil.closeResultSetSafe(rs);
          rs = metaData.getTables(catalog, schema, element.getName(), new String[]{"SYSTEM TABLE"});
          result = rs.next();
        }
      }
      else {
        throw new AssertionError(element);
      }
      SQLUtil.closeResultSetSafe(rs);
    }
    catch (Exception e) {
      result = true;
    }
    return result;
  }

  public static TreeSet<DatabaseSchema> getSchemasToLoad(@NotNull final Connection connection,
                                                         @NotNull DatabaseMetaData metaData,
                                                         @Nullable final PairProcessor<String, String> schemaFilter,
                                                         @NotNull LoaderContext context) throws SQLException {
    assert connection != null;
    assert metaData != null;
    assert context != null;

    TreeSet<DatabaseSchema> schemas = new TreeSet<DatabaseSchema>();
    final OpenTHashSet<String> catalogs = new OpenTHashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);

    String currentCatalog = connection.getCatalog();
    try {
      ContainerUtil.addAllNotNull(catalogs, ResultSetWrapper.wrap(metaData.getCatalogs()).list("TABLE_CAT", 1, context.getErrorHandler()));
      if (currentCatalog != null && catalogs.contains(currentCatalog)) {
        currentCatalog = catalogs.get(catalogs.index(currentCatalog));
      }
    }
    catch (SQLException ignored) {
      ContainerUtil.addIfNotNull(catalogs, currentCatalog);
    }
    try {
      for (final String catalog : catalogs) {
        ResultSet schemasResultSet;
        try {
          schemasResultSet = metaData.getSchemas(catalog, "%");
        }
        catch (SQLException ex) {
          continue;
        }
        List<String> schemList = ResultSetWrapper.wrap(schemasResultSet).list("TABLE_SCHEM", 1, context.getErrorHandler());
        for (final String schema : schemList) {
          if (!context.load(catalog, schema) || schemaFilter != null && !schemaFilter.process(catalog, schema)) continue;
          schemas.add(new DatabaseSchema(catalog, schema));
        }
      }
      if (!schemas.isEmpty()) return schemas;
    }
    catch (UnsupportedOperationException ignored) {
    }
    catch (AbstractMethodError ignored) {
    }

    ResultSetWrapper schemasResultSet = null;
    try {
      schemasResultSet = ResultSetWrapper.wrap(metaData.getSchemas());
      while (schemasResultSet.next()) {
        String schema = schemasResultSet.getString("TABLE_SCHEM", 1);
        String catalog = schemasResultSet.getString("TABLE_CATALOG", 2);
        if (catalog == null && !catalogs.isEmpty()) {
          for (final String c : catalogs) {
            if (!context.load(c, schema) || schemaFilter != null && !schemaFilter.process(c, schema)) continue;
            schemas.add(new DatabaseSchema(c, schema));
          }
        }
        else {
          if (catalog == null) {
            catalog = currentCatalog;
          }
          if (!context.load(catalog, schema) || schemaFilter != null && !schemaFilter.process(catalog, schema)) continue;
          schemas.add(new DatabaseSchema(catalog, schema));
        }
      }
    }
    catch (SQLException e) {
      context.getErrorHandler().addError(null, e);
    }
    finally {
      ResultSetWrapper.close(schemasResultSet);
    }
    if (schemas.isEmpty()) {
      for (final String catalog : catalogs) {
        if (!context.load(catalog, null) || schemaFilter != null && !schemaFilter.process(catalog, null)) continue;
        schemas.add(new DatabaseSchema(catalog, null));
      }
    }
    if (schemas.isEmpty()) {
      if (context.load(null, null) && (schemaFilter == null || schemaFilter.process(null, null))) {
        schemas.add(new DatabaseSchema(null, null));
      }
    }
    return schemas;
  }

  @NotNull
  static PairProcessor<String, String> getSchemaFilter(String schemaPattern) {
    final String[] schemaPatterns = StringUtil.isEmptyOrSpaces(schemaPattern) ? new String[]{"*"} : schemaPattern.split("[\\s,]+");
    Arrays.sort(schemaPatterns);
    boolean alwaysTrue = Arrays.binarySearch(schemaPatterns, "*") >= 0;
    PairProcessor filter = new PairProcessor<String, String>() {
      public boolean process(String catalog, String schema) {
        return alwaysTrue ||
               Arrays.binarySearch(schemaPatterns, LoaderContext.getPattern(catalog, null)) >= 0 ||
               Arrays.binarySearch(schemaPatterns, LoaderContext.getPattern(catalog, schema)) >= 0 ||
               Arrays.binarySearch(schemaPatterns, LoaderContext.getPattern(null, schema)) >= 0;
      }
    };
    //noinspection ConstantConditions
    if (filter == null) {
      throw new IllegalStateException(String.format(
                          "@NotNull method %s.%s must not return null",
                          "com/intellij/javaee/dataSource/DatabaseSchemaLoader",
                          "getSchemaFilter"));
    }
    return filter;
  }

  static List<DatabaseTableData> loadTableList(final LoaderContext context, final DatabaseSchema schemaPair, @Nullable final Pattern tablePattern,
                                               final String[] types, final List<DatabaseTableData> existingTables,
                                               final DatabaseMetaData metaData, ProgressIndicator indicator) throws SQLException {
    indicator.checkCanceled();
    final String catalog = schemaPair.getCatalog();
    final String schema = schemaPair.getName();
    String schemaTitle = DbUtil.getQualifiedName(catalog, schema, "*");
    indicator.setText(DatabaseMessages.message("message.datasource.progress.loading.table.list", schemaTitle));

    ArrayList<DatabaseTableData> result = new ArrayList<DatabaseTableData>();
    ResultSetWrapper rs = null;
    boolean hasNext;
    try {
      rs = ResultSetWrapper.wrap(metaData.getTables(catalog, schema, "%", types));
      hasNext = rs.next();
      if (!hasNext && types.length != 1) {
        ResultSetWrapper.close(rs);
        rs = ResultSetWrapper.wrap(metaData.getTables(catalog, schema, "%", null));
        hasNext = rs.next();
      }
    }
    catch (Exception e) {
      ResultSetWrapper.close(rs);
      context.getErrorHandler().addError(null, e);
      return result;
    }
    try {
      while (hasNext) {
        indicator.checkCanceled();
        String tableCatalog = StringUtil.notNullize(rs.getString("TABLE_CAT", 1), StringUtil.notNullize(catalog));
        String tableSchema = StringUtil.notNullize(rs.getString("TABLE_SCHEM", 2), StringUtil.notNullize(schema));
        String tableName = rs.getString("TABLE_NAME", 3);
        String tableType = rs.getString("TABLE_TYPE", 4);
        String remarks = rs.getString("REMARKS", 5);
        hasNext = rs.next();
        if (tableType != null && StringUtil.containsIgnoreCase(tableType, "TEMPORARY") ||
            StringUtil.isEmpty(tableName) || DbVendorUtil.isPostgres(context.getDataSource()) && "INDEX".equals(tableType) ||
            tablePattern != null && !tablePattern.matcher(tableName).matches()) continue;
        final DatabaseTableData table =
          new DatabaseTableData(tableName, tableSchema, tableCatalog, tableType, context.getDataSource());
        table.setRemarks(remarks);
        if (!context.getDataSource().shouldIncludeElement(table)) continue;
        final DatabaseTableData existing = findExisting(existingTables, table);
        if (existing != null) {
          existing.setType(table.getType());
          existing.setRemarks(remarks);
          result.add(existing);
        }
        else {
          result.add(table);
        }
      }
    }
    finally {
      ResultSetWrapper.close(rs);
    }
    return result;
  }

  private static String[] getAllTableTypes(DatabaseMetaData metaData, ErrorHandler errorHandler) throws SQLException {
    HashSet<String> tableTypes = new HashSet<String>();
    for (final String type : SQLUtil.resultSetToListSafe(metaData.getTableTypes(), "TABLE_TYPE", errorHandler)) {
      tableTypes.add(StringUtil.notNullize(type).trim());
    }
    tableTypes.addAll(Arrays.asList("SEQUENCE", "SYNONYM", "TABLE", "VIEW"));
    return ArrayUtil.toStringArray(tableTypes);
  }

  static List<DatabaseProcedure> loadProcedures(final LoaderContext context,
                                                final DatabaseSchema schemaPair,
                                                final List<DatabaseProcedure> existingProcedures,
                                                final DatabaseMetaData metaData, ProgressIndicator indicator) throws SQLException {
    indicator.checkCanceled();
    final String catalog = schemaPair.getCatalog();
    final String schema = schemaPair.getName();
    String schemaTitle = DbUtil.getQualifiedName(catalog, schema, "*");
    indicator.setText(DatabaseMessages.message("message.datasource.progress.loading.procedure.list", schemaTitle));
    List<DatabaseProcedure> result = new ArrayList<DatabaseProcedure>();
    String realCatalog = StringUtil.isEmpty(metaData.getCatalogTerm()) ? StringUtil.notNullize(catalog) : null;
    final boolean groupIdAllowed = DbVendorUtil.isMicrosoft(context.getDataSource()) ||
                                   DbVendorUtil.isSybase(context.getDataSource());
    final ResultSetWrapper rs;
    try {
      rs = ResultSetWrapper.wrap(metaData.getProcedures(catalog, schema, null));
    }
    catch (Exception e) {
      context.getErrorHandler().addError(null, e);
      return result;
    }
    try {
      while (rs.next()) {
        indicator.checkCanceled();
        final String procCatalog = rs.getString("PROCEDURE_CAT", 1);
        final String procSchema = StringUtil.notNullize(rs.getString("PROCEDURE_SCHEM", 2), StringUtil.notNullize(schema));
        final String procName = fixProcedureName(groupIdAllowed, rs.getString("PROCEDURE_NAME", 3));
        if (StringUtil.isEmpty(procName)) continue;
        Pattern pattern = context.getProcedurePattern();
        if (pattern != null && !pattern.matcher(procName).matches()) {
          continue;
        }

        ProcedureType type = ProcedureType.findByID(rs.getShort("PROCEDURE_TYPE", 8));
        String remarks = rs.getString("REMARKS", 7);
        final DatabaseProcedure procedure =
          new DatabaseProcedure(procName, procSchema, realCatalog != null ? realCatalog : StringUtil.notNullize(procCatalog, StringUtil.notNullize(catalog)),
                                realCatalog != null ? StringUtil.nullize(procCatalog) : null, type, context.getDataSource());
        procedure.setRemarks(remarks);
        if (!context.getDataSource().shouldIncludeElement(procedure)) continue;
        final DatabaseProcedure existing = findExisting(existingProcedures, procedure);
        if (existing != null) {
          existing.setProcedureType(procedure.getProcedureType());
          existing.setRemarks(remarks);
          result.add(existing);
        }
        else {
          result.add(procedure);
        }
      }
    }
    finally {
      ResultSetWrapper.close(rs);
    }
    if (DbVendorUtil.isSybase(context.getDataSource())) {
      if (!Comparing.equal(schema, "dbo")) {
        final List<DatabaseTableData> tables =
          loadTableList(context, schemaPair, null, new String[]{"SYSTEM TABLE"}, Collections.<DatabaseTableData>emptyList(),
                        metaData, indicator);
        for (final DatabaseTableData table : tables) {
          final DatabaseProcedure procedure = new DatabaseProcedure(table.getName(), table.getSchema(),
                                                                    table.getCatalog(), null,
                                                                    ProcedureType.UNKNOWN, context.getDataSource());
          final DatabaseProcedure existing = findExisting(existingProcedures, procedure);
          result.add(existing != null ? existing : procedure);
        }
      }
    }
    return result;
  }

  private static String fixProcedureName(boolean groupIdAllowed, String name) {
    // sybase and mssql behaviour
    if (groupIdAllowed && name != null) {
      int idx = name.indexOf(';');
      if (idx > -1 && StringUtil.parseInt(name.substring(idx + 1), -1) >= 0) {
        name = name.substring(0, idx);
      }
    }
    return name;
  }

  @Nullable
  private static <T extends DatabaseElementInfo> T findExisting(List<T> existing, T o) {
    int index = Collections.binarySearch(existing, o, ELEMENT_COMPARATOR);
    return index >= 0 ? existing.get(index) : null;
  }

  static <T extends DatabaseElementInfo> void loadElementDetails(final LoaderContext context,
                                                                 final List<T> elements,
                                                                 final Class<T> elementClass,
                                                                 final DatabaseSchema schemaPair,
                                                                 final boolean loadTableDetails,
                                                                 final DatabaseMetaData metaData, final ProgressIndicator indicator) {
    indicator.checkCanceled();
    boolean isTableMode = elementClass == DatabaseTableData.class;
    boolean loadSomething = context.load(elementClass)
                            || context.load(schemaPair.getCatalog(), null)
                            || context.load(schemaPair.getCatalog(), schemaPair.getName())
                            || !loadTableDetails ||
                            schemaPair.getCatalog() == null && (DbVendorUtil.isSybase(context.getDataSource()) ||
                                                                DbVendorUtil.isMicrosoft(context.getDataSource())) &&
                            context.load(schemaPair.getName(), schemaPair.getName());

    if (!loadSomething) {
      boolean loadAnything = false;
      for (DatabaseElementInfo element : elements) {
        if (context.load(element)) {
          loadAnything = true;
          break;
        }
      }
      if (!loadAnything) {
        return;
      }
    }
    final boolean caseSensitive = context.getDataSource().getPlainIdentifierCase() == CaseMode.EXACT;
    Map<String, T> elementMap = ContainerUtil.newTroveMap(
      caseSensitive ? ContainerUtil.<String>canonicalStrategy() : CaseInsensitiveStringHashingStrategy.INSTANCE);
    for (T element : elements) {
      String elementName = isTableMode ? element.getName() : getProcName(element.getName(), ((DatabaseProcedure)element).getPackage());
      final T prev = elementMap.put(elementName, element);
    }

    for (final Object o : context.getSelection()) {
      if (!(o instanceof DatabaseElementInfo)) continue;
      if (!elementClass.isInstance(o)) continue;
      if (!schemaPair.equals(getDatabaseSchema(((DatabaseElementInfo)o)))) continue;
      String elementName = isTableMode ? ((DatabaseTableInfo)o).getName() :
                           getProcName(((DatabaseProcedure)o).getName(), ((DatabaseProcedure)o).getPackage());
      //noinspection unchecked
      elementMap.put(elementName, (T)o);
    }
    elements.clear();
    elements.addAll(elementMap.values());

    Collections.sort(elements, ELEMENT_COMPARATOR);

    final int totalCount = (isTableMode ? PER_ELEMENT_LOADING_COUNT : 1) * elements.size();
    final int[] count = {0};
    final Processor<String> progressUpdater = new Processor<String>() {
      public boolean process(String message) {
        indicator.checkCanceled();
        count[0]++;
        indicator.setText2(message);
        indicator.setFraction((double)count[0] / totalCount);
        return true;
      }
    };
    indicator.setIndeterminate(false);
    Processor<DatabaseElementInfo> loadProcessor;
    if (isTableMode) {
      loadProcessor = loadTableBasics(context, schemaPair, metaData, indicator, progressUpdater, loadTableDetails, (Map)elementMap);
    }
    else {
      loadProcessor = loadProcedureBasics(context, schemaPair, metaData, indicator, progressUpdater, (Map)elementMap);
    }

    int errorCounter = 0;
    int counter = 0;
    for (Iterator<? extends DatabaseElementInfo> iterator = elements.iterator(); iterator.hasNext();) {
      indicator.checkCanceled();
      DatabaseElementInfo o = iterator.next();
      String message = isTableMode ? DatabaseMessages.message("message.datasource.progress.current.table.0", DbUtil.getElementQualifiedName(o)) : null;
      boolean updateThisTable = context.load(o);
      if (updateThisTable) {
        if (!elementExists(o, metaData)) {
          if (message != null) progressUpdater.process(message);
          iterator.remove();
          counter++;
          continue;
        }
      }
      else if (!loadSomething) {
        continue;
      }
      if (message != null) progressUpdater.process(message);
      counter++;
      try {
        if (loadProcessor != null && !loadProcessor.process(o)) {
          errorCounter++;
        }
      }
      catch (Exception ex) {
        context.getErrorHandler().addError(null, ex);
        errorCounter++;
      }
    }
    if (errorCounter > 0) {
      context.getErrorHandler().setCaption(DatabaseMessages.message(
        isTableMode ? "message.text.error.refreshing.table.header" : "message.text.error.refreshing.procedure.header", String.valueOf(counter - errorCounter), String.valueOf(counter)));
    }
  }

  private static String getProcName(final String name, final String packageName) {
    return packageName == null ? name : packageName + "/" + name;
  }

  @Nullable
  private static Processor<DatabaseElementInfo> loadTableBasics(final LoaderContext context,
                                                                final DatabaseSchema schemaPair,
                                                                final DatabaseMetaData metaData,
                                                                final ProgressIndicator indicator,
                                                                final Processor<String> progressUpdater,
                                                                final boolean loadDetails, final Map<String, DatabaseTableData> elementMap) {
    String schemaTitle = DbUtil.getQualifiedName(schemaPair.getCatalog(), schemaPair.getName(), "*");
    indicator.setText(DatabaseMessages.message("message.datasource.progress.loading.table.structure", schemaTitle));
    indicator.setText2("");

    final Map<DatabaseTableData, DatabaseTableData.State> stateMap = new THashMap<DatabaseTableData, DatabaseTableData.State>();
    if (elementMap.size() <= 2) {
      boolean changed = false;
      for (DatabaseTableData info : elementMap.values()) {
        changed |= loadTableBasicsInner(context, schemaPair, metaData, progressUpdater, schemaTitle, singletonMap(elementMap, info),
                                        stateMap);
      }
      if (!changed) {
        return null;
      }
    }
    else if (!loadTableBasicsInner(context, schemaPair, metaData, progressUpdater, schemaTitle, elementMap, stateMap)) {
      return null;
    }
    final boolean perElementMode = stateMap.isEmpty() && !elementMap.isEmpty();

    if (!perElementMode) {
      for (int i = stateMap.size(); i < elementMap.size(); i++) {
        progressUpdater.process("Skipping empty tables");
      }
    }
    return new Processor<DatabaseElementInfo>() {
      public boolean process(DatabaseElementInfo info) {
        if (perElementMode && loadDetails) {
          loadTableBasicsInner(context, schemaPair, metaData, progressUpdater, schemaTitle, singletonMap(elementMap, (DatabaseTableData)info), stateMap);
        }
        final DatabaseTableData.State state = stateMap.get(info);
        if (state != null && loadDetails) {
          loadTableState(context, state, (DatabaseTableData)info, metaData);
        }
        ((DatabaseTableData)info).updateState(state != null ? state : new DatabaseTableData.State());
        return true;
      }
    };
  }

  private static boolean loadTableBasicsInner(LoaderContext context,
                                              DatabaseSchema schemaPair,
                                              DatabaseMetaData metaData,
                                              Processor<String> progressUpdater,
                                              String schemaTitle,
                                              Map<String, DatabaseTableData> elementMap,
                                              Map<DatabaseTableData, DatabaseTableData.State> stateMap) {
    ResultSetWrapper rs = null;
    try {
      String lastName = null;
      final String namePattern = elementMap.size() == 1 ? ContainerUtil.getFirstItem(elementMap.keySet()) : null;
      rs = ResultSetWrapper.wrap(metaData.getColumns(schemaPair.getCatalog(), schemaPair.getName(), namePattern, null));
      while (rs.next()) {
        String curName = rs.getString("TABLE_NAME", 3);
        DatabaseTableData curElement = elementMap.get(curName);
        if (curElement == null) continue;
        if (!Comparing.equal(lastName, curName)) {
          lastName = curName;
          progressUpdater.process(DatabaseMessages.message("message.datasource.progress.current.table.0", curElement.getName()));
        }
        DatabaseTableData.State state = stateMap.get(curElement);
        if (state == null) stateMap.put(curElement, state = new DatabaseTableData.State());
        try {
          boolean autoIncrement = "yes".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT", 23));
          DatabaseTableFieldData tableFieldData = tableColumnFromRow(curElement, rs);
          state.columns.add(tableFieldData);
          if (autoIncrement) {
            state.autoIncrement.add(tableFieldData.getName());
          }
        }
        catch (Exception ex) {
          context.getErrorHandler()
            .addError(DbUtil.getQualifiedName(schemaPair.getCatalog(), schemaPair.getName(), curName), ex);
        }
      }
    }
    catch (Exception ex) {
      context.getErrorHandler().addError(schemaTitle, ex);
      return false;
    }
    finally {
      ResultSetWrapper.close(rs);
    }
    return true;
  }

  @Nullable
  private static Processor<DatabaseElementInfo> loadProcedureBasics(final LoaderContext context,
                                                                    final DatabaseSchema schemaPair,
                                                                    final DatabaseMetaData metaData,
                                                                    final ProgressIndicator indicator, final Processor<String> progressUpdater, final Map<String, DatabaseProcedure> elementMap) {
    String schemaTitle = DbUtil.getQualifiedName(schemaPair.getCatalog(), schemaPair.getName(), "*");
    indicator.setText(DatabaseMessages.message("message.datasource.progress.loading.procedure.details", schemaTitle));
    indicator.setText2("");

    final Map<DatabaseProcedure, DatabaseProcedure.State> stateMap = new THashMap<DatabaseProcedure, DatabaseProcedure.State>();
    if (elementMap.size() <= 2) {
      boolean changed = false;
      for (DatabaseProcedure info : elementMap.values()) {
        changed |= loadProcedureBasicsInner(context, schemaPair, metaData, progressUpdater, schemaTitle, singletonMap(elementMap, info), stateMap);
      }
      if (!changed) {
        return null;
      }
    }
    else if (!loadProcedureBasicsInner(context, schemaPair, metaData, progressUpdater, schemaTitle, elementMap, stateMap)) {
      return null;
    }
    final boolean perElementMode = stateMap.isEmpty() && !elementMap.isEmpty();

    if (DbVendorUtil.isSybase(context.getDataSource())) {
      try {
        loadSybaseProcedures(context, schemaPair, metaData, indicator, elementMap, stateMap);
      }
      catch (SQLException ex) {
        context.getErrorHandler().addError(null, ex);
      }
    }
    if (!perElementMode) {
      for (int i = stateMap.size(); i < elementMap.size(); i++) {
        progressUpdater.process("Skipping no-arg procedures");
      }
    }

    return new Processor<DatabaseElementInfo>() {
      public boolean process(DatabaseElementInfo info) {
        if (perElementMode) {
          loadProcedureBasicsInner(context, schemaPair, metaData, progressUpdater, schemaTitle, singletonMap(elementMap, (DatabaseProcedure)info), stateMap);
        }
        final DatabaseProcedure.State state = stateMap.get(info);
        ((DatabaseProcedure)info).updateState(state != null ? state : new DatabaseProcedure.State());
        return true;
      }
    };
  }

  private static void loadSybaseProcedures(LoaderContext context, DatabaseSchema schemaPair, final DatabaseMetaData metaData, ProgressIndicator indicator,
                                           Map<String, DatabaseProcedure> elementMap,
                                           Map<DatabaseProcedure, DatabaseProcedure.State> stateMap) throws SQLException {
    final List<DatabaseTableData> tables =
      loadTableList(context, schemaPair, null, new String[]{"SYSTEM TABLE"}, Collections.<DatabaseTableData>emptyList(),
                    metaData, indicator);
    loadElementDetails(context, tables, DatabaseTableData.class, schemaPair, false, metaData, indicator);

    ArrayList<DatabaseParameter> parameters = new ArrayList<DatabaseParameter>();
    for (final DatabaseTableData table : tables) {
      final DatabaseFieldBase returnType = (DatabaseFieldBase)DbUtil.findByName("Return Type", table.getColumns());
      DatabaseProcedure procedure =
        new DatabaseProcedure(table.getName(), table.getSchema(), table.getCatalog(), null, ProcedureType.UNKNOWN, context.getDataSource());
      DatabaseProcedure existing = elementMap.get(table.getName());
      if (existing != null) procedure = existing;
      procedure.setProcedureType(returnType != null ? ProcedureType.HAS_RESULT : ProcedureType.UNKNOWN);
      int index = 1;
      for (DatabaseTableFieldData column : table.getColumns()) {
        DatabaseParameter parameter = new DatabaseParameter(ProcedureParameterType.IN, column.getName(),
                                                            column.getSqlType(), column.getJdbcType(), column.getLength(),
                                                            column.getPrecision(), column.isNullable(), procedure);
        if (column == returnType) parameter.setParameterType(ProcedureParameterType.RETURN);
        else parameter.setIndex(index++);
        parameters.add(parameter);
      }
      DatabaseProcedure.State state = new DatabaseProcedure.State();
      state.addPrototype(parameters);
      stateMap.put(procedure, state);
      parameters.clear();
    }
  }

  private static boolean loadProcedureBasicsInner(LoaderContext context,
                                                  DatabaseSchema schemaPair,
                                                  DatabaseMetaData metaData,
                                                  Processor<String> progressUpdater,
                                                  String schemaTitle,
                                                  Map<String, DatabaseProcedure> elementMap,
                                                  Map<DatabaseProcedure, DatabaseProcedure.State> stateMap) {
    String lastSpecificName = null;
    DatabaseProcedure lastProc = null;
    List<DatabaseParameter> parameters = new ArrayList<DatabaseParameter>();
    boolean groupIdAllowed = DbVendorUtil.isMicrosoft(context.getDataSource()) ||
                             DbVendorUtil.isSybase(context.getDataSource());
    ResultSetWrapper rs = null;
    try {
      String realCatalog = StringUtil.isEmpty(metaData.getCatalogTerm()) ? StringUtil.notNullize(schemaPair.getCatalog()) : null;
      final String namePattern = elementMap.size() == 1 ? ContainerUtil.getFirstItem(elementMap.values()).getName() : null;
      try {
        rs = ResultSetWrapper.wrap(metaData.getProcedureColumns(schemaPair.getCatalog(), schemaPair.getName(), namePattern, null));
      }
      catch (Exception e) {
        // retry without a name pattern
        rs = ResultSetWrapper.wrap(metaData.getProcedureColumns(schemaPair.getCatalog(), schemaPair.getName(), null, null));
      }
      while (rs.next()) {
        String curName = fixProcedureName(groupIdAllowed, rs.getString("PROCEDURE_NAME", 3));
        String curPackage = realCatalog != null ? StringUtil.nullize(rs.getString("PROCEDURE_CAT", 1)) : null;
        String curSpecificName = rs.getString("SPECIFIC_NAME", 20);
        if (StringUtil.isEmptyOrSpaces(curSpecificName)) {
          curSpecificName = curName;
        }

        DatabaseProcedure curElement = elementMap.get(getProcName(curName, curPackage));
        if (curElement == null) continue;
        if (!Comparing.equal(lastSpecificName, curSpecificName)) {
          if (lastProc != null && !parameters.isEmpty()) {
            DatabaseProcedure.State state = stateMap.get(lastProc);
            Collections.sort(parameters);
            state.addPrototype(parameters);
            parameters.clear();
          }
          lastSpecificName = curSpecificName;
          lastProc = curElement;
          progressUpdater.process(DatabaseMessages.message("message.datasource.progress.current.procedure.0", curElement.getName()));
        }
        if (!stateMap.containsKey(curElement)) {
          stateMap.put(curElement, new DatabaseProcedure.State());
        }
        try {
          DatabaseParameter column = procedureColumnFromRow(curElement, rs);
          if (curElement.getProcedureType().hasResult()) {
            if (column.getIndex() == 0 ||
                column.getIndex() == -1 && "returnValue".equals(column.getName()) ||
                column.getIndex() == -1 && "@RETURN_VALUE".equals(column.getName()) ||
                DbVendorUtil.isMySQL(context.getDataSource()) && parameters.isEmpty()) {
              if (!column.getParameterType().isReturnOrResult()) {
                column.setParameterType(ProcedureParameterType.RETURN);
              }
              parameters.add(column);
              continue;
            }
          }
          else if (!curElement.getProcedureType().hasResult() &&
                   column.getIndex() == -1 && "$1".equals(column.getName())) {
            int i = -1;
          }
          if (!curElement.getProcedureType().hasResult() &&
              column.getIndex() == 0 && "RETURN_VALUE".equals(column.getName())){

          }
          else{
            parameters.add(column);
          }
        }
        catch (Exception ex) {
          context.getErrorHandler().addError(DbUtil.getElementQualifiedName(curElement), ex);
        }
      }
      if (lastProc != null) {
        DatabaseProcedure.State state = stateMap.get(lastProc);
        Collections.sort(parameters);
        state.addPrototype(parameters);
        progressUpdater.process(DatabaseMessages.message("message.datasource.progress.current.procedure.0", lastProc.getName()));
      }
    }
    catch (Exception ex) {
      context.getErrorHandler().addError(schemaTitle, ex);
      return false;
    }
    finally {
      ResultSetWrapper.close(rs);
    }
    return true;
  }

  private static <T extends DatabaseElementInfo> Map<String, T> singletonMap(final Map<String, T> elementMap, final T info) {
    return new AbstractMap<String , T>() {
      @Nullable
      public T get(Object key) {
        final T t = elementMap.get(key);
        return t == info ? t : null;
      }
      @Override
      @NotNull
      public Set<Entry<String, T>> entrySet() {
        //noinspection ConstantConditions
        return Collections.singleton((Entry<String, T>)new SimpleImmutableEntry<String, T>(info.getName(), info));
      }
    };
  }

  @NotNull
  public static <K, V> Map<K, List<V>> classify(@NotNull final Iterator<? extends V> iterator, @NotNull final Convertor<V, K> keyConvertor) {
    assert iterator != null;
    assert keyConvertor != null;
    final Map<K, List<V>> hashMap = new LinkedHashMap<K, List<V>>();
    while (iterator.hasNext()) {
      V value = iterator.next();
      K key = keyConvertor.convert(value);
      List<V> set = hashMap.get(key);
      if (set == null) {
        hashMap.put(key, set = new ArrayList<V>());
      }
      set.add(value);
    }
    //noinspection ConstantConditions
    if (hashMap == null) {
      throw new IllegalStateException(String.format(
                          "@NotNull method %s.%s must not return null",
                          "com/intellij/javaee/dataSource/DatabaseSchemaLoader",
                          "classify"));
    }
    return hashMap;
  }

  static void convertForeignKeys(DatabaseTableData.State state, DatabaseTableData table, List<ForeignKey> relations, boolean imported) {
    Map<String, Set<ForeignKey>> relationMap = ContainerUtil.classify(relations.iterator(), new Convertor<ForeignKey, String>() {
      public String convert(ForeignKey o) {
        return o.RELATION_NAME;
      }
    });

    for (String name : relationMap.keySet()) {
      Set<ForeignKey> set = relationMap.get(name);
      ForeignKey[] foreignKeys = set.toArray(new ForeignKey[set.size()]);
      Arrays.sort(foreignKeys, new Comparator<ForeignKey>() {
        public int compare(ForeignKey o1, ForeignKey o2) {
          return o1.KEY_SEQ - o2.KEY_SEQ;
        }
      });

      if (imported) {
        DatabaseForeignKey key = new DatabaseForeignKey(table);
        key.setName(name);

        String[] columns = new String[foreignKeys.length];
        String[] refColumns = new String[foreignKeys.length];
        int importedKeysLength = foreignKeys.length;
        for (int i = 0; i < importedKeysLength; i++) {
          columns[i] = foreignKeys[i].SOURCE_COLUMN;
          refColumns[i] = foreignKeys[i].TARGET_COLUMN;
        }

        key.setRefTableName(foreignKeys[0].TARGET_TABLE);
        key.setRefSchema(foreignKeys[0].TARGET_SCHEMA);
        key.setRefCatalog(foreignKeys[0].TARGET_CATALOG);
        key.setColumnNames(columns);
        key.setRefColumnNames(refColumns);
        key.setUpdateRule(SQLUtil.getRuleAction(foreignKeys[0].UPDATE_RULE));
        key.setDeleteRule(SQLUtil.getRuleAction(foreignKeys[0].DELETE_RULE));
        key.setDeferrability(SQLUtil.getDeferrability(foreignKeys[0].DEFERRABILITY));
        state.foreignKeys.add(key);
      }
      else {
        DatabaseTableData tableData = new DatabaseTableData(foreignKeys[0].SOURCE_TABLE,
                                                            StringUtil.notNullize(foreignKeys[0].SOURCE_SCHEMA, table.getSchema()),
                                                            StringUtil.notNullize(foreignKeys[0].SOURCE_CATALOG, table.getCatalog()),
                                                            "TABLE", table.getDataSource());

        DatabaseTableKey key = new DatabaseTableKey(tableData);
        String[] columns = new String[foreignKeys.length];
        int importedKeysLength = foreignKeys.length;
        for (int i = 0; i < importedKeysLength; i++) {
          columns[i] = foreignKeys[i].SOURCE_COLUMN;
        }
        key.setName(name);
        key.setColumnNames(columns);
        state.exportedKeys.add(key);
      }
    }
  }

  static class ForeignKey {
    String RELATION_NAME;
    String TARGET_TABLE;
    String TARGET_SCHEMA;
    String TARGET_CATALOG;
    String TARGET_COLUMN;
    String SOURCE_TABLE;
    String SOURCE_SCHEMA;
    String SOURCE_CATALOG;
    String SOURCE_COLUMN;
    public short KEY_SEQ;
    public short UPDATE_RULE;
    public short DELETE_RULE;
    public short DEFERRABILITY;
  }

  abstract static class ResultSetWrapper {
    protected final ResultSet myDelegate;
    protected final TObjectIntHashMap<String> myColumnMap;
    protected final int myColumnCount;

    public ResultSetWrapper(ResultSet rs) throws SQLException {
      myDelegate = rs;
      myColumnMap = new TObjectIntHashMap<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
      final ResultSetMetaData metaData = rs == null ? null : rs.getMetaData();
      myColumnCount = metaData == null ? 0 : metaData.getColumnCount();
      for (int i = 0; i < myColumnCount; i++) {
        myColumnMap.put(metaData.getColumnName(i + 1), i + 1);
        myColumnMap.put(metaData.getColumnLabel(i + 1), i + 1);
      }
    }

    static ResultSetWrapper wrap(@Nullable ResultSet rs) throws SQLException {
      if (rs == null) return createEmpty();
      final RemoteResultSet remoteResultSet = RemoteUtil.castToRemote(rs, RemoteResultSet.class);
      if (remoteResultSet != null) return new RemoteResultSetWrapper(rs, remoteResultSet);
      return new LocalResultSetWrapper(rs);
    }

    private static ResultSetWrapper createEmpty() throws SQLException {
      return new ResultSetWrapper(null) {
        @Override
        boolean next() throws SQLException {
          return false;
        }

        @Override
        Object getObject(String column, int colNum) throws SQLException {
          throw new IllegalStateException();
        }
      };
    }

    static void close(ResultSetWrapper wrapper) {
      try {
        ResultSet delegate = wrapper == null ? null : wrapper.myDelegate;
        if (delegate != null) delegate.close();
      }
      catch (Exception e) {
      }
    }

    abstract boolean next() throws SQLException;

    abstract Object getObject(String column, int colNum) throws SQLException;

    boolean getBoolean(String column, int colNum) throws SQLException {
      return Boolean.TRUE.equals(getObject(column, colNum));
    }

    int getInt(String column, int colNum, int def) throws SQLException {
      final Object o = getObject(column, colNum);
      return o instanceof Number ? ((Number)o).intValue() : o instanceof String ? StringUtil.parseInt((String)o, def) : def;
    }

    short getShort(String column, int colNum) throws SQLException {
      final Object o = getObject(column, colNum);
      return o instanceof Number ? ((Number)o).shortValue() : 0;
    }

    @Nullable
    String getString(String column, int colNum) throws SQLException {
      final Object o = getObject(column, colNum);
      return o instanceof String ? (String)o : null;
    }

    <T> List<T> list(@NotNull final String columnName, int colNum, @Nullable ErrorHandler errorHandler) throws SQLException {
      if (columnName == null) {
        throw new IllegalArgumentException(String.format(
          "Argument %s for @NotNull parameter of %s.%s must not be null",
          "0", "com/intellij/javaee/dataSource/DatabaseSchemaLoader$ResultSetWrapper", "list"));
      }
      List<T> retVal = new ArrayList<T>();
      try {
        while (next()) {
          //noinspection unchecked
          retVal.add((T)getObject(columnName, colNum));
        }
      }
      catch (SQLException e) {
        throw e;
      }
      catch (Exception e) {
        String message = e.getMessage();
        if (errorHandler != null) {
          errorHandler.addError(message != null && message.contains(columnName) ? null : columnName + " unavailable", e);
        }
      }
      finally {
        SQLUtil.closeResultSetSafe(myDelegate);
      }
      return retVal;
    }

    protected int getColumnIndex(String column, int colNum) {
      int i = myColumnMap.get(column);
      if (i == 0) i = colNum;
      return i < 1 || i > myColumnCount ? 0 : i;
    }
  }

  static class LocalResultSetWrapper extends ResultSetWrapper {

    public LocalResultSetWrapper(ResultSet rs) throws SQLException {
      super(rs);
    }

    @Override
    boolean next() throws SQLException {
      return myDelegate.next();
    }

    @Override
    @Nullable
    Object getObject(String column, int colNum) throws SQLException {
      int i = getColumnIndex(column, colNum);
      return i == 0 ? null : myDelegate.getObject(i);
    }
  }

  static class RemoteResultSetWrapper extends ResultSetWrapper {
    private RemoteResultSet myResultSet;
    private List<Object[]> myRows;
    private int myPosition;
    private boolean myFinished;

    public RemoteResultSetWrapper(ResultSet rs, @NotNull RemoteResultSet remoteResultSet) throws SQLException {
      super(rs);
      if (remoteResultSet == null) {
        throw new IllegalArgumentException(String.format(
          "Argument %s for @NotNull parameter of %s.%s must not be null",
          "1", "com/intellij/javaee/dataSource/DatabaseSchemaLoader$RemoteResultSetWrapper", "<init>"));
      }
      myResultSet = remoteResultSet;
    }

    @Override
    boolean next() throws SQLException {
      if (myFinished) {
        return false;
      }
      myPosition++;
      if (myRows == null || myPosition == myRows.size()) {
        myFinished = myRows != null && myRows.size() < 100;
        try {
          myRows = myFinished ? null : myResultSet.getObjects(100, "");
        }
        catch (RemoteException e) {
          myRows = null;
          throw new SQLException(e);
        }
        myPosition = 0;
      }
      return myRows != null && !myRows.isEmpty();
    }

    @Override
    @Nullable
    Object getObject(String column, int colNum) {
      int i = getColumnIndex(column, colNum);
      return i == 0 ? null : myRows.get(myPosition)[i - 1];
    }
  }
}

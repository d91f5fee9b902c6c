/*
 * Keeps a data source's settings and the database objects last loaded from it, and writes or reads
 * both through XStream hierarchical streams. The loaded objects live in an immutable State that is
 * replaced as a whole through a volatile field. serialize writes one data-source node with source,
 * name and uuid attributes, then the setting tags, then the subclass tags, then the database-info
 * node. deserialize walks the children and offers each one to deserializeHeaderInner first; it
 * reads the database-info node only when no setting claimed it. Identifier quoting relies on the
 * quote string and case modes that refreshDatabaseInfo or deserializeData set.
 */
package com.intellij.javaee.dataSource;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.CaseMode;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseParameterInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.ProcedureParameterType;
import com.intellij.persistence.database.ProcedureType;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data source of a project or of the application: its settings and the database objects last
 * loaded from it. It is stored as one node, with the settings as child tags and the loaded objects
 * in a "database-info" child.
 */
public abstract class DataSource implements DataSourceInfo {
  /**
   * A letter or underscore, then letters, digits, underscores or dollar signs: "a1" and "T$X"
   * match, while "1a" and "my col" do not and are quoted.
   */
  private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");
  /**
   * serializeData writes this tag, and deserialize reads a child as loaded objects only under this
   * name.
   */
  private static final String DATA_NODE = "database-info";

  private String myName;
  private String myUniqueId;
  private boolean myGlobal;
  private boolean myReadOnly;
  private String myFolder;
  private String myProductName;
  private String myProductVersion;
  /**
   * These defaults hold until refreshDatabaseInfo or deserializeData replaces them: a double
   * quote, plain names folded to upper case, and quoted names kept exactly.
   */
  private String myIdentifierQuote = "\"";
  private CaseMode myPlainCase = CaseMode.UPPER;
  private CaseMode myQuotedCase = CaseMode.EXACT;

  /**
   * updateState and deserializeData replace this reference as a whole, and the lists of a State
   * are unmodifiable, so a reader that keeps one reference sees one consistent set of lists.
   */
  protected volatile State myState = new State();

  /**
   * Which part of a data source is written or read: its settings, its loaded objects, or both.
   */
  public enum SaveMode {
    /**
     * ALL covers both parts, CONFIG only the settings and DATA only the loaded objects, so
     * includeConfig is true for ALL and CONFIG and includeData is true for ALL and DATA.
     */
    ALL, CONFIG, DATA;

    public boolean includeConfig() {
      return this != DATA;
    }

    public boolean includeData() {
      return this != CONFIG;
    }
  }

  /**
   * The loaded schemas, tables and routines, each list sorted by catalog, schema and name.
   */
  public static class State {
    public final List<DatabaseTableData> tables;
    public final List<DatabaseProcedure> procedures;
    public final List<DatabaseSchema> schemas;

    /**
     * A data source that has loaded nothing gets empty lists, so the getters never return null.
     */
    public State() {
      this(Collections.<DatabaseTableData>emptyList(), Collections.<DatabaseProcedure>emptyList(), Collections.<DatabaseSchema>emptyList());
    }

    /**
     * Each collection is copied into a new list in its own iteration order and wrapped as
     * unmodifiable, so later changes to the caller's collections do not reach the state. Any
     * sorting comes from the caller, for example the TreeSets in deserializeData.
     */
    public State(Collection<DatabaseTableData> tables, Collection<DatabaseProcedure> procedures, Collection<DatabaseSchema> schemas) {
      this.tables = Collections.unmodifiableList(new ArrayList<DatabaseTableData>(tables));
      this.procedures = Collections.unmodifiableList(new ArrayList<DatabaseProcedure>(procedures));
      this.schemas = Collections.unmodifiableList(new ArrayList<DatabaseSchema>(schemas));
    }
  }

  /**
   * @return the name that tells the kind of data source in storage, see DataSourceProviderFactory
   */
  public abstract String getSourceName();

  /**
   * May return null; performJdbcOperation reports that to its error handler as "No connection".
   */
  public abstract Connection getConnection(Project project) throws Exception;

  public abstract boolean refreshMetaData(Project project, @Nullable ServerInstance serverInstance, @NotNull LoaderContext context);

  /**
   * Gives a data source that has none its unique id.
   */
  public void init() {
    // A data source that already has an id keeps it, so an id read by deserialize survives and
    // calling init twice does not change it.
    if (myUniqueId == null) {
      myUniqueId = UUID.randomUUID().toString();
    }
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getUniqueId() {
    return myUniqueId;
  }

  public boolean isGlobal() {
    return myGlobal;
  }

  public void setGlobal(boolean global) {
    myGlobal = global;
  }

  public boolean isReadOnly() {
    return myReadOnly;
  }

  public void setReadOnly(boolean readOnly) {
    myReadOnly = readOnly;
  }

  public String getFolder() {
    return myFolder;
  }

  public void setFolder(String folder) {
    myFolder = folder;
  }

  /**
   * @return the schema pattern, names such as "CAT.SCH" or "*.SCH" separated by spaces or commas;
   * empty for all schemas
   */
  public abstract String getSchemaPattern();

  public abstract void setSchemaPattern(String schemaPattern);

  /**
   * The schema pattern under its other name.
   */
  public String getSchemaName() {
    return getSchemaPattern();
  }

  public void setSchemaName(String schemaPattern) {
    setSchemaPattern(schemaPattern);
  }

  /**
   * @return the regular expression the names of loaded tables must match, or empty for all
   */
  public abstract String getTablePattern();

  public String getDatabaseProductName() {
    return myProductName;
  }

  public String getDatabaseProductVersion() {
    return myProductVersion;
  }

  @NotNull
  public CaseMode getPlainIdentifierCase() {
    return myPlainCase;
  }

  @NotNull
  public CaseMode getQuotedIdentifierCase() {
    return myQuotedCase;
  }

  public List<DatabaseSchema> getSchemas() {
    return myState.schemas;
  }

  public List<DatabaseTableData> getTables() {
    return myState.tables;
  }

  public List<DatabaseProcedure> getProcedures() {
    return myState.procedures;
  }

  public void updateState(@NotNull State state) {
    myState = state;
  }

  /**
   * Reads the database product, its version and how it stores identifiers.
   */
  public void refreshDatabaseInfo(@NotNull DatabaseMetaData metaData) throws SQLException {
    myProductName = metaData.getDatabaseProductName();
    myProductVersion = metaData.getDatabaseProductVersion();
    // A null or blank quote string falls back to a double quote; by the JDBC contract, a driver
    // that does not support quoting reports a space. Surrounding whitespace is trimmed.
    String quote = metaData.getIdentifierQuoteString();
    myIdentifierQuote = quote == null || quote.trim().isEmpty() ? "\"" : quote.trim();
    // The first rule that holds wins: a driver that supports mixed case gets EXACT even if it also
    // reports storing upper case, and one that reports none of the three gets MIXED.
    myPlainCase = metaData.supportsMixedCaseIdentifiers() ? CaseMode.EXACT :
                  metaData.storesUpperCaseIdentifiers() ? CaseMode.UPPER :
                  metaData.storesLowerCaseIdentifiers() ? CaseMode.LOWER : CaseMode.MIXED;
    myQuotedCase = metaData.supportsMixedCaseQuotedIdentifiers() ? CaseMode.EXACT :
                   metaData.storesUpperCaseQuotedIdentifiers() ? CaseMode.UPPER :
                   metaData.storesLowerCaseQuotedIdentifiers() ? CaseMode.LOWER : CaseMode.MIXED;
  }

  /**
   * Quotes a name that the database would not read back as it is written: one that is not a plain
   * identifier, or whose letters do not fit the case the database folds plain identifiers to.
   */
  public String quoteIdentifierIfNeeded(@Nullable String name) {
    if (name == null) return null;
    // Under UPPER, "ORDERS" is left as it is and "Orders" is quoted; under LOWER it is the other
    // way round; under EXACT or MIXED only the pattern decides.
    boolean plain = PLAIN_IDENTIFIER.matcher(name).matches() &&
                    (myPlainCase != CaseMode.UPPER || name.equals(name.toUpperCase())) &&
                    (myPlainCase != CaseMode.LOWER || name.equals(name.toLowerCase()));
    if (plain) return name;
    // The last character of the quote string closes the name and is doubled inside it; with the
    // default double quote, my"col becomes "my""col".
    String close = myIdentifierQuote.length() > 1 ? myIdentifierQuote.substring(myIdentifierQuote.length() - 1) : myIdentifierQuote;
    return myIdentifierQuote + name.replace(close, close + close) + close;
  }

  /**
   * Whether a loaded element is kept; all are by default.
   */
  protected boolean shouldIncludeElement(DatabaseElementInfo element) {
    return true;
  }

  /**
   * Opens a connection, runs the operation on it and releases the connection. A failure is
   * reported to the error handler and gives null; a cancellation is passed on.
   */
  @Nullable
  public <T> T performJdbcOperation(Project project,
                                    @Nullable ServerInstance serverInstance,
                                    @NotNull ErrorHandler errorHandler,
                                    @NotNull JdbcOperation<T> operation) {
    // Declared outside the try so the finally block can release it even when getConnection throws,
    // in which case the release gets null.
    Connection connection = null;
    try {
      connection = getConnection(project);
      if (connection == null) {
        errorHandler.addError(getName(), new SQLException("No connection"));
        return null;
      }
      // The operation always gets a non-null indicator: the current thread's indicator, or an
      // empty one when there is none.
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      return operation.perform(connection, indicator != null ? indicator : new EmptyProgressIndicator());
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      errorHandler.addError(getName(), e);
      return null;
    }
    finally {
      // This runs after success, failure, cancellation and the early return for a null connection.
      releaseConnection(project, connection);
    }
  }

  public void releaseConnection(Project project, @Nullable Connection connection) {
    SQLUtil.closeConnectionSafe(connection);
  }

  /**
   * A null value is written as an empty tag, so the tag is always present and reads back as ""
   * rather than null.
   */
  public static void writeTag(@NotNull HierarchicalStreamWriter writer, @NotNull String name, @Nullable String value) {
    writer.startNode(name);
    writer.setValue(value == null ? "" : value);
    writer.endNode();
  }

  /**
   * Writes the settings only, or the settings and the loaded objects.
   */
  public void serializeSettings(@Nullable Project project, @NotNull HierarchicalStreamWriter writer, boolean settingsOnly) {
    serialize(project, writer, settingsOnly ? SaveMode.CONFIG : SaveMode.ALL);
  }

  public void serialize(@Nullable Project project, @NotNull HierarchicalStreamWriter writer) {
    serialize(project, writer, SaveMode.ALL);
  }

  /**
   * Attributes are added right after startNode, before any child node, because the XStream writer
   * needs them there.
   */
  public void serialize(@Nullable Project project, @NotNull HierarchicalStreamWriter writer, @NotNull SaveMode mode) {
    writer.startNode("data-source");
    addAttribute(writer, "source", getSourceName());
    addAttribute(writer, "name", myName);
    addAttribute(writer, "uuid", myUniqueId);
    if (mode.includeConfig()) {
      // read-only is written only when it is true and folder only when it is not blank; when a tag
      // is absent on reading, the field keeps its current value.
      if (myReadOnly) {
        writeTag(writer, "read-only", String.valueOf(true));
      }
      if (myFolder != null && !myFolder.trim().isEmpty()) {
        writeTag(writer, "folder", myFolder);
      }
    }
    // Called in every mode with that mode, so the subclass decides which of its tags belong to
    // settings and which to data.
    serializeHeaderInner(project, writer, mode);
    if (mode.includeData()) {
      serializeData(writer);
    }
    writer.endNode();
  }

  /**
   * Writes the settings of the subclass as child tags.
   */
  public void serializeHeaderInner(@Nullable Project project, @NotNull HierarchicalStreamWriter writer, @NotNull SaveMode mode) {
  }

  /**
   * Reads everything the node holds; with resetId the data source gets a new unique id.
   */
  public void deserialize(@Nullable Project project, @NotNull HierarchicalStreamReader reader, boolean resetId) {
    deserialize(project, reader, SaveMode.ALL);
    // This runs after the full read, so the fresh id replaces whatever uuid the node held.
    if (resetId) {
      myUniqueId = UUID.randomUUID().toString();
    }
  }

  public void deserialize(@Nullable Project project, @NotNull HierarchicalStreamReader reader, @NotNull SaveMode mode) {
    // A missing name or uuid attribute leaves the current value in place rather than clearing it.
    String name = reader.getAttribute("name");
    if (name != null) {
      myName = name;
    }
    String uuid = reader.getAttribute("uuid");
    if (uuid != null) {
      myUniqueId = uuid;
    }
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      // Each moveDown is matched by one moveUp whatever the child turns out to be, which keeps the
      // reader on sibling level; children that are neither settings nor database-info are skipped.
      if (!deserializeHeaderInner(project, reader, mode) && mode.includeData() && DATA_NODE.equals(reader.getNodeName())) {
        deserializeData(reader);
      }
      reader.moveUp();
    }
  }

  /**
   * Reads the settings tag the reader stands on.
   *
   * @return true when the tag was a setting of this data source
   */
  protected boolean deserializeHeaderInner(@Nullable Project project, @NotNull HierarchicalStreamReader reader, @NotNull SaveMode mode) {
    // In DATA mode no setting is consumed, so the caller goes on to check whether the child is the
    // data node.
    if (!mode.includeConfig()) {
      return false;
    }
    String nodeName = reader.getNodeName();
    if ("read-only".equals(nodeName)) {
      // parseBoolean gives true only for "true" in any case; any other text or a missing value
      // gives false.
      myReadOnly = Boolean.parseBoolean(reader.getValue());
      return true;
    }
    if ("folder".equals(nodeName)) {
      myFolder = reader.getValue();
      return true;
    }
    return false;
  }

  /**
   * A null value writes no attribute, so readers get null and use their default; numbers and
   * booleans are written with String.valueOf.
   */
  private static void addAttribute(HierarchicalStreamWriter writer, String name, @Nullable Object value) {
    if (value != null) {
      writer.addAttribute(name, String.valueOf(value));
    }
  }

  /**
   * Collects the name attribute of each child with the given tag in document order and ignores
   * other tags; a child without a name adds a null entry.
   */
  private static String[] readNames(HierarchicalStreamReader reader, String nodeName) {
    List<String> result = new ArrayList<String>();
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      if (nodeName.equals(reader.getNodeName())) {
        result.add(reader.getAttribute("name"));
      }
      reader.moveUp();
    }
    return result.toArray(new String[result.size()]);
  }

  private static void writeNames(HierarchicalStreamWriter writer, String nodeName, String[] names) {
    for (String name : names) {
      writer.startNode(nodeName);
      addAttribute(writer, "name", name);
      writer.endNode();
    }
  }

  /**
   * A missing or non-numeric value gives def: "12" gives 12, while "abc" or an absent attribute
   * gives def.
   */
  private static int readInt(HierarchicalStreamReader reader, String name, int def) {
    String value = reader.getAttribute(name);
    try {
      return value == null ? def : Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * The match is by exact constant name, which is what name() writes; a value in the wrong case or
   * an unknown name gives def instead of an exception.
   */
  private static <E extends Enum<E>> E readEnum(HierarchicalStreamReader reader, String name, Class<E> enumClass, E def) {
    String value = reader.getAttribute(name);
    try {
      return value == null ? def : Enum.valueOf(enumClass, value);
    }
    catch (IllegalArgumentException e) {
      return def;
    }
  }

  private void serializeData(HierarchicalStreamWriter writer) {
    // The reference is taken once, so all three lists come from one snapshot even if updateState
    // runs while writing.
    State state = myState;
    writer.startNode(DATA_NODE);
    addAttribute(writer, "product", myProductName);
    addAttribute(writer, "version", myProductVersion);
    addAttribute(writer, "quote", myIdentifierQuote);
    addAttribute(writer, "plain-case", myPlainCase.name());
    addAttribute(writer, "quoted-case", myQuotedCase.name());
    for (DatabaseSchema schema : state.schemas) {
      writer.startNode("schema");
      addAttribute(writer, "catalog", schema.getCatalog());
      addAttribute(writer, "name", schema.getName());
      writer.endNode();
    }
    for (DatabaseTableData table : state.tables) {
      writer.startNode("table");
      addAttribute(writer, "catalog", table.getCatalog());
      addAttribute(writer, "schema", table.getSchema());
      addAttribute(writer, "name", table.getName());
      addAttribute(writer, "type", table.getType());
      addAttribute(writer, "remarks", table.getRemarks());
      DatabaseTableData.State tableState = table.getState();
      // Columns go first in the table node, in list order, and readTable adds them back in the
      // same order.
      for (DatabaseTableFieldData column : tableState.columns) {
        writer.startNode("column");
        writeField(writer, column);
        addAttribute(writer, "remarks", column.getRemarks());
        writer.endNode();
      }
      // The primary key is optional: without the tag, the read state keeps whatever primaryKey
      // value a new DatabaseTableData.State starts with.
      if (tableState.primaryKey != null) {
        writer.startNode("primary-key");
        addAttribute(writer, "name", tableState.primaryKey.getName());
        writeNames(writer, "column-ref", tableState.primaryKey.getColumnNames());
        writer.endNode();
      }
      for (DatabaseForeignKey key : tableState.foreignKeys) {
        writer.startNode("foreign-key");
        addAttribute(writer, "name", key.getName());
        addAttribute(writer, "ref-catalog", key.getRefCatalog());
        addAttribute(writer, "ref-schema", key.getRefSchema());
        addAttribute(writer, "ref-table", key.getRefTableName());
        addAttribute(writer, "update-rule", key.getUpdateRule());
        addAttribute(writer, "delete-rule", key.getDeleteRule());
        addAttribute(writer, "deferrability", key.getDeferrability());
        writeNames(writer, "column-ref", key.getColumnNames());
        writeNames(writer, "ref-column-ref", key.getRefColumnNames());
        writer.endNode();
      }
      for (DatabaseTableKey index : tableState.indices) {
        writer.startNode("index");
        addAttribute(writer, "name", index.getName());
        addAttribute(writer, "unique", index.isUnique());
        writeNames(writer, "column-ref", index.getColumnNames());
        writer.endNode();
      }
      // Auto-increment and version columns are written as separate child tags that carry only a
      // name; readTable adds them one tag at a time.
      writeNames(writer, "auto-increment", tableState.autoIncrement.toArray(new String[0]));
      writeNames(writer, "version-column", tableState.versionColumns.toArray(new String[0]));
      writer.endNode();
    }
    for (DatabaseProcedure procedure : state.procedures) {
      writer.startNode("procedure");
      addAttribute(writer, "catalog", procedure.getCatalog());
      addAttribute(writer, "schema", procedure.getSchema());
      addAttribute(writer, "package", procedure.getPackage());
      addAttribute(writer, "name", procedure.getName());
      addAttribute(writer, "type", procedure.getProcedureType().name());
      addAttribute(writer, "remarks", procedure.getRemarks());
      for (DatabaseProcedureInfo.Prototype prototype : procedure.getPrototypes()) {
        writer.startNode("prototype");
        // Ordinary and return parameters are written under the same "parameter" tag in one
        // prototype, ordinary ones first; on reading they become one list and differ only by their
        // kind attribute.
        for (List<? extends DatabaseParameterInfo> list : List.of(prototype.getParameters(), prototype.getReturnParameters())) {
          for (DatabaseParameterInfo parameter : list) {
            writer.startNode("parameter");
            // writeField needs a DatabaseFieldBase, so every parameter of a prototype must be one,
            // or this cast throws ClassCastException.
            writeField(writer, (DatabaseFieldBase)parameter);
            addAttribute(writer, "kind", parameter.getParameterType().name());
            addAttribute(writer, "index", parameter.getIndex());
            writer.endNode();
          }
        }
        writer.endNode();
      }
      writer.endNode();
    }
    writer.endNode();
  }

  /**
   * These attribute names must stay the same as the ones readTable and readProcedure look for, or
   * values are lost on the next read.
   */
  private static void writeField(HierarchicalStreamWriter writer, DatabaseFieldBase field) {
    addAttribute(writer, "name", field.getName());
    addAttribute(writer, "sql-type", field.getSqlType());
    addAttribute(writer, "jdbc-type", field.getJdbcType());
    addAttribute(writer, "length", field.getLength());
    addAttribute(writer, "precision", field.getPrecision());
    addAttribute(writer, "nullable", field.isNullable());
    addAttribute(writer, "default", field.getDefault());
  }

  /**
   * Reads the loaded objects and makes them the state, with foreign keys pointing at the tables
   * they reference.
   */
  private void deserializeData(HierarchicalStreamReader reader) {
    // Product and version become null when their attribute is missing, whereas the quote is kept
    // when missing or empty and each case mode is kept when missing or unknown.
    myProductName = reader.getAttribute("product");
    myProductVersion = reader.getAttribute("version");
    String quote = reader.getAttribute("quote");
    if (quote != null && !quote.isEmpty()) myIdentifierQuote = quote;
    myPlainCase = readEnum(reader, "plain-case", CaseMode.class, myPlainCase);
    myQuotedCase = readEnum(reader, "quoted-case", CaseMode.class, myQuotedCase);
    // The sets sort and drop duplicates: schemas by their natural order, tables and routines by
    // ELEMENT_COMPARATOR, and an element that compares equal to one already added is dropped, so
    // the first one read wins.
    TreeSet<DatabaseSchema> schemas = new TreeSet<DatabaseSchema>();
    TreeSet<DatabaseTableData> tables = new TreeSet<DatabaseTableData>(DatabaseSchemaLoader.ELEMENT_COMPARATOR);
    TreeSet<DatabaseProcedure> procedures = new TreeSet<DatabaseProcedure>(DatabaseSchemaLoader.ELEMENT_COMPARATOR);
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String nodeName = reader.getNodeName();
      if ("schema".equals(nodeName)) {
        schemas.add(new DatabaseSchema(reader.getAttribute("catalog"), reader.getAttribute("name")));
      }
      else if ("table".equals(nodeName)) {
        tables.add(readTable(reader));
      }
      else if ("procedure".equals(nodeName)) {
        procedures.add(readProcedure(reader));
      }
      reader.moveUp();
    }
    // References are resolved only after every table is read, because a foreign key may name a
    // table that comes later in the node.
    for (DatabaseTableData table : tables) {
      table.resolveReferences(tables);
    }
    // This pass has to follow resolveReferences, since it needs each key's referenced table. For
    // example, a key of ORDERS that references CUSTOMERS adds to CUSTOMERS an exported key owned
    // by ORDERS, carrying the key's name, uniqueness and ORDERS column names. Keys whose target is
    // not a loaded DatabaseTableData are skipped.
    for (DatabaseTableData table : tables) {
      for (DatabaseForeignKeyInfo key : table.getForeignKeys()) {
        if (key.getRefTable() instanceof DatabaseTableData) {
          DatabaseTableKey exportedKey = new DatabaseTableKey(table);
          exportedKey.setName(key.getName());
          exportedKey.setUnique(key.isUnique());
          exportedKey.setColumnNames(key.getColumnNames());
          ((DatabaseTableData)key.getRefTable()).getExportedKeys().add(exportedKey);
        }
      }
    }
    // The new state is built only after everything is read and resolved, and is published in one
    // write to the volatile field.
    myState = new State(tables, procedures, schemas);
  }

  private DatabaseTableData readTable(HierarchicalStreamReader reader) {
    // The constructor takes name, schema, catalog and then type, which is not the order the
    // attributes are written in.
    DatabaseTableData table = new DatabaseTableData(reader.getAttribute("name"), reader.getAttribute("schema"), reader.getAttribute("catalog"),
                                                    reader.getAttribute("type"), this);
    table.setRemarks(reader.getAttribute("remarks"));
    // The state is filled from the child tags and set on the table once, at the end.
    DatabaseTableData.State state = new DatabaseTableData.State();
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String nodeName = reader.getNodeName();
      if ("column".equals(nodeName)) {
        // A missing jdbc-type, length or precision reads as 0, and a missing nullable reads as
        // false.
        DatabaseTableFieldData column =
          new DatabaseTableFieldData(reader.getAttribute("name"), reader.getAttribute("sql-type"), readInt(reader, "jdbc-type", 0),
                                     readInt(reader, "length", 0), readInt(reader, "precision", 0),
                                     Boolean.parseBoolean(reader.getAttribute("nullable")), table);
        column.setDefault(reader.getAttribute("default"));
        column.setRemarks(reader.getAttribute("remarks"));
        state.columns.add(column);
      }
      else if ("primary-key".equals(nodeName)) {
        state.primaryKey = new DatabaseTableKey(table);
        state.primaryKey.setName(reader.getAttribute("name"));
        // The primary key is always marked unique, whatever the storage holds.
        state.primaryKey.setUnique(true);
        state.primaryKey.setColumnNames(readNames(reader, "column-ref"));
      }
      else if ("foreign-key".equals(nodeName)) {
        DatabaseForeignKey key = new DatabaseForeignKey(table);
        key.setName(reader.getAttribute("name"));
        key.setRefCatalog(reader.getAttribute("ref-catalog"));
        key.setRefSchema(reader.getAttribute("ref-schema"));
        key.setRefTableName(reader.getAttribute("ref-table"));
        // A missing or unknown rule or deferrability becomes null, not a default action.
        key.setUpdateRule(readEnum(reader, "update-rule", DatabaseForeignKeyInfo.RuleAction.class, null));
        key.setDeleteRule(readEnum(reader, "delete-rule", DatabaseForeignKeyInfo.RuleAction.class, null));
        key.setDeferrability(readEnum(reader, "deferrability", DatabaseForeignKeyInfo.Deferrability.class, null));
        List<String> columns = new ArrayList<String>();
        List<String> refColumns = new ArrayList<String>();
        // The children are read here rather than through readNames because two tag names are
        // collected; column and referenced column are paired by their position in the two lists.
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          if ("column-ref".equals(reader.getNodeName())) columns.add(reader.getAttribute("name"));
          if ("ref-column-ref".equals(reader.getNodeName())) refColumns.add(reader.getAttribute("name"));
          reader.moveUp();
        }
        key.setColumnNames(columns.toArray(new String[columns.size()]));
        key.setRefColumnNames(refColumns.toArray(new String[refColumns.size()]));
        state.foreignKeys.add(key);
      }
      else if ("index".equals(nodeName)) {
        DatabaseTableKey index = new DatabaseTableKey(table);
        index.setName(reader.getAttribute("name"));
        index.setUnique(Boolean.parseBoolean(reader.getAttribute("unique")));
        index.setColumnNames(readNames(reader, "column-ref"));
        state.indices.add(index);
      }
      else if ("auto-increment".equals(nodeName)) {
        state.autoIncrement.add(reader.getAttribute("name"));
      }
      else if ("version-column".equals(nodeName)) {
        state.versionColumns.add(reader.getAttribute("name"));
      }
      reader.moveUp();
    }
    table.updateState(state);
    return table;
  }

  private DatabaseProcedure readProcedure(HierarchicalStreamReader reader) {
    DatabaseProcedure procedure = new DatabaseProcedure(reader.getAttribute("name"), reader.getAttribute("schema"), reader.getAttribute("catalog"),
                                                        reader.getAttribute("package"),
                                                        readEnum(reader, "type", ProcedureType.class, ProcedureType.UNKNOWN), this);
    procedure.setRemarks(reader.getAttribute("remarks"));
    DatabaseProcedure.State state = new DatabaseProcedure.State();
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      if ("prototype".equals(reader.getNodeName())) {
        List<DatabaseParameter> parameters = new ArrayList<DatabaseParameter>();
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          if ("parameter".equals(reader.getNodeName())) {
            DatabaseParameter parameter =
              new DatabaseParameter(readEnum(reader, "kind", ProcedureParameterType.class, ProcedureParameterType.UNKNOWN),
                                    reader.getAttribute("name"), reader.getAttribute("sql-type"), readInt(reader, "jdbc-type", 0),
                                    readInt(reader, "length", 0), readInt(reader, "precision", 0),
                                    Boolean.parseBoolean(reader.getAttribute("nullable")), procedure);
            parameter.setDefault(reader.getAttribute("default"));
            // A parameter without an index attribute gets -1.
            parameter.setIndex(readInt(reader, "index", -1));
            parameters.add(parameter);
          }
          reader.moveUp();
        }
        // Each prototype tag becomes one prototype, with its parameters in document order, return
        // parameters included.
        state.addPrototype(parameters);
      }
      reader.moveUp();
    }
    procedure.updateState(state);
    return procedure;
  }

  /**
   * Gives the name only, which is null for a data source that has not been named yet.
   */
  public String toString() {
    return myName;
  }
}

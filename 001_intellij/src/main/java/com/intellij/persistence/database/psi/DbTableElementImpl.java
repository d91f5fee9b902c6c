/*
 * Represents a database table, view, sequence or similar object as a tree element backed by a
 * DatabaseTableLongInfo record. Column, foreign key and index child elements are built lazily from
 * that record, and the primary key is cached in a plain field. Before any of these are read,
 * checkValid compares a stored modification stamp with the manager's tracker and drops every cache
 * once the tracker has advanced. getDocumentation builds quick HTML from the record and may
 * schedule an asynchronous update. getUpdatedDocumentationInner takes such text and a connection
 * provider, and adds table properties, sample rows and a loaded definition.
 */
package com.intellij.persistence.database.psi;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.util.AtomicClearableLazyValue;
import com.intellij.openapi.util.ClearableLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.access.ConnectionProvider;
import com.intellij.persistence.database.editor.DatabaseEditorHelper;
import com.intellij.persistence.run.extract.HtmlValuesExtractor;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import icons.DatabaseIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbTableElementImpl extends DbElementImpl implements DbTableElement {
  private final DbSchemaElement myParent;
  private final DatabaseTableLongInfo myTableData;
  private DbDatabaseTableKeyImpl myPrimaryKey;
  private final ClearableLazyValue<List<DbColumnElementImpl>> myColumns;
  private final ClearableLazyValue<List<DbDatabaseForeignKeyImpl>> myForeignKeys;
  private final ClearableLazyValue<List<DbDatabaseTableKeyImpl>> myIndices;
  /**
   * Last tracker count seen by checkValid; it starts at 0, so the first positive count clears
   * caches that may already have been built.
   */
  private long myModificationStamp;

  protected DbTableElementImpl(final DbSchemaElement parent,
                               final DatabaseTableLongInfo tableData) {
    myParent = parent;
    myTableData = tableData;
    myColumns = new AtomicClearableLazyValue<List<DbColumnElementImpl>>() {
      @NotNull
      protected List<DbColumnElementImpl> compute() {
        final List<? extends DatabaseColumnInfo> infos = myTableData.getColumns();
        final ArrayList<DbColumnElementImpl> result = new ArrayList<DbColumnElementImpl>(infos.size());
        for (int i = 0, infosSize = infos.size(); i < infosSize; i++) {
          // The loop index is passed as the column's position, so positions follow the order of
          // the record's column list.
          result.add(new DbColumnElementImpl(DbTableElementImpl.this, infos.get(i), i));
        }
        return result;
      }
    };
    myForeignKeys = new AtomicClearableLazyValue<List<DbDatabaseForeignKeyImpl>>() {
      @NotNull
      protected List<DbDatabaseForeignKeyImpl> compute() {
        return ContainerUtil.map2List(myTableData.getForeignKeys(), new Function<DatabaseForeignKeyInfo, DbDatabaseForeignKeyImpl>() {
          public DbDatabaseForeignKeyImpl fun(final DatabaseForeignKeyInfo s) {
            return new DbDatabaseForeignKeyImpl(DbTableElementImpl.this, s);
          }
        });
      }
    };
    myIndices = new AtomicClearableLazyValue<List<DbDatabaseTableKeyImpl>>() {
      @NotNull
      protected List<DbDatabaseTableKeyImpl> compute() {
        return ContainerUtil.map2List(myTableData.getIndices(), new Function<DatabaseTableKeyInfo, DbDatabaseTableKeyImpl>() {
          public DbDatabaseTableKeyImpl fun(final DatabaseTableKeyInfo s) {
            return new DbDatabaseTableKeyImpl(DbTableElementImpl.this, s);
          }
        });
      }
    };
  }

  /**
   * Each getter for cached children calls this first. Because the comparison is strict, an
   * unchanged count keeps every cache.
   */
  protected void checkValid() {
    super.checkValid();
    final long newStamp = ((DbPsiManagerSpi)getDbManager()).getModificationTracker(this).getModificationCount();
    if (myModificationStamp < newStamp) {
      myModificationStamp = newStamp;
      // Clearing the field makes the next getPrimaryKey call rebuild the key from the record.
      myPrimaryKey = null;
      myColumns.drop();
      myForeignKeys.drop();
      myIndices.drop();
    }
  }

  /**
   * Visits columns, then the primary key if present, then foreign keys, then indices. It returns
   * false as soon as the processor does, and later groups are not visited.
   */
  public boolean processDbChildren(@NotNull Processor<? super DbElement> processor) {
    if (!ContainerUtil.process(getColumns(), processor)) return false;
    final DbTableKey primaryKey = getPrimaryKey();
    if (primaryKey != null && !processor.process(primaryKey)) return false;
    if (!ContainerUtil.process(getForeignKeys(), processor)) return false;
    if (!ContainerUtil.process(getIndices(), processor)) return false;
    return true;
  }

  @NotNull
  public DbElementType getType() {
    return DbElementType.TABLE;
  }

  public DbSchemaElement getDbParent() {
    return myParent;
  }

  public String getName() {
    return myTableData.getName();
  }

  public String getSchema() {
    return myTableData.getSchema();
  }

  public String getCatalog() {
    return myTableData.getCatalog();
  }

  public String getTypeName() {
    return getTableType().getTitle();
  }

  @Nullable
  public Icon getIcon() {
    final TableType type = getTableType();
    // Views are checked first, then sequences and then index types; anything else gets the table
    // icon.
    if (TableType.isView(type)) return DatabaseIcons.View;
    if (type == TableType.SEQUENCE) return DatabaseIcons.Sequence;
    return TableType.isIndex(type) ? DatabaseIcons.Index : DatabaseIcons.Table;
  }

  @NotNull
  public TableType getTableType() {
    return myTableData.getTableType();
  }

  public String getRemarks() {
    return myTableData.getRemarks();
  }

  @NotNull
  public List<DbColumnElementImpl> getColumns() {
    checkValid();
    return myColumns.getValue();
  }

  public DbTableKey getPrimaryKey() {
    checkValid();
    // Null stands for "not computed" here. For a table without a primary key, the record is asked
    // again on every call and null is returned each time.
    if (myPrimaryKey == null) {
      final DatabaseTableKeyInfo primaryKey = myTableData.getPrimaryKey();
      if (primaryKey != null) {
        myPrimaryKey = new DbDatabasePrimaryKeyImpl(this, primaryKey);
      }
    }
    return myPrimaryKey;
  }

  public DbColumnElement findColumn(final String columnName) {
    return (DbColumnElement)DbUtil.findColumn(this, columnName);
  }

  @NotNull
  public List<DbDatabaseForeignKeyImpl> getForeignKeys() {
    checkValid();
    return myForeignKeys.getValue();
  }

  @NotNull
  public List<DatabaseTableKeyInfo> getExportedKeys() {
    // This element never reports exported keys.
    return Collections.emptyList();
  }

  @NotNull
  public List<DbDatabaseTableKeyImpl> getIndices() {
    checkValid();
    return myIndices.getValue();
  }

  public DatabaseTableLongInfo getDelegate() {
    return myTableData;
  }

  public StringBuilder getDocumentation() {
    StringBuilder sb = super.getDocumentation();
    final DdlBuilder.Colored ddl = createDocBuilder(sb);
    final String remarks = getRemarks();
    if (StringUtil.isNotEmpty(remarks)) {
      ddl.plain("<br>").plain("-- " + remarks, DefaultLanguageHighlighterColors.LINE_COMMENT);
    }
    final TableType type = getTableType();
    if (type != TableType.SYNONYM && type != TableType.SEQUENCE) {
      sb.append("<br><code><pre>");
      ddl.comment("-- auto-generated definition").newLine();
      ddl.element(this);
      sb.append("</pre></code>");
    }
    // An asynchronous update is scheduled only when a connection is possible and there is data or
    // a definition to fetch.
    if (DbImplUtil.canConnectTo(this) && (DbImplUtil.isDataTable(this) || DatabaseEditorHelper.isDefinitionAvailable(this))) {
      scheduleAsyncDocumentationUpdate(sb);
    }
    return sb;
  }

  protected String getUpdatedDocumentationInner(String text, ConnectionProvider connectionProvider) {
    final StringBuilder sb = new StringBuilder(text);
    if (DbImplUtil.isDataTable(this)) {
      Map<String, Object> infoMap = Collections.emptyMap();
      try {
        infoMap = DbImplUtil.tryLoadTableInfo(connectionProvider, this);
        // Properties go right after the first "<br>" that follows the type name. For example, if
        // that "<br>" starts at index 20, idx becomes 24.
        int idx = text.indexOf("<br>", text.indexOf(this.getTypeName())) + 4;
        if (!infoMap.isEmpty()) sb.insert(idx, "<br>");
        // idx is advanced even when no "<br>" was inserted, but entries are inserted only by the
        // loop, which runs only for a non-empty map.
        idx += 4;
        // Each non-blank value becomes "<b>name:</b> value<br>" in map iteration order. Advancing
        // idx by the inserted length keeps later entries below earlier ones.
        for (String prop : infoMap.keySet()) {
          Object obj = infoMap.get(prop);
          final String s = obj == null ? null : String.valueOf(obj);
          if (!StringUtil.isEmptyOrSpaces(s)) {
            final String text1 = "<b>" + prop + ":</b> " + s + "<br>";
            sb.insert(idx, text1);
            idx += text1.length();
          }
        }
      }
      catch (Exception ignored) {
      }
      // If loading failed, infoMap is still empty and rowsObject is null. String.valueOf then
      // gives "null", which fails to parse and yields -111, so sample rows are still tried.
      final Object rowsObject = infoMap.get("rows");
      // -111 stands for an unknown row count
      final long rows =
        rowsObject instanceof Number ? ((Number)rowsObject).longValue() : StringUtil.parseInt(String.valueOf(rowsObject).trim(), -111);
      // A known count of zero skips the sample; so does any negative value other than -111.
      if (rows > 0 || rows == -111) {
        sb.append("<br>");
        final int marker = sb.length();
        // The heading shows min(10, rows), or 10 when the count is unknown. A count of 3 gives
        // "First 3 rows", and -111 gives "First 10 rows".
        sb.append("<b>First ").append(rows < 0 ? 10 : Math.min(10, rows)).append(" rows:</b><br>");
        final int curLength = sb.length();
        DbImplUtil.tryLoadFirstNRows(connectionProvider, this, sb, 10);
        // If nothing was appended, the text is cut back to marker, which drops the heading. A line
        // saying the object is empty, with its capitalized type title, is added instead.
        if (sb.length() == curLength) {
          sb.setLength(marker);
          sb.append("<b>").append(StringUtil.capitalize(this.getTableType().getTitle())).append(" is empty</b><br>");
        }
        else {
          HtmlValuesExtractor.insertStyleHeader(sb);
        }
      }
    }
    // This section is independent of the data-table section above and may be added on its own.
    if (DatabaseEditorHelper.isDefinitionAvailable(this)) {
      sb.append("<br>");
      try {
        sb.append("<b>Definition:</b><br><code><pre>");
        StringBuilder builder = new StringBuilder();
        DatabaseEditorHelper.loadDefinition(connectionProvider, this, builder);
        // The loaded SQL is turned into highlighted HTML using the dialect of this element.
        sb.append(DbSqlUtil.sql2Html(getProject(), DbSqlUtil.getSqlDialect(this), builder));
        sb.append("</pre></code>");
        // a loaded definition replaces the auto-generated one
        int idx = builder.length() > 0 ? sb.indexOf("-- auto-generated definition") : -1;
        if (idx > -1) {
          // The cut runs from the nearest "<br>" before the marker, the one getDocumentation
          // writes before the block, through the first closing "</pre></code>" after it.
          sb.replace(sb.lastIndexOf("<br>", idx), sb.indexOf("</pre></code>", idx) + "</pre></code>".length(), "");
        }
      }
      catch (Exception e) {
        // On failure, the error HTML follows the "Definition:" header, which has already been
        // appended.
        DbImplUtil.exceptionToHtml(e, "Unable to load " + this.getTableType().getTitle() +" definition", sb);
      }
    }

    return sb.toString();
  }
}

/*
 * Wraps one column's metadata (DatabaseColumnInfo) as an element under a table element; most
 * getters pass straight through to that metadata. On top of that it builds HTML documentation
 * listing the column's remarks and every key or index it belongs to. It also picks an icon from
 * the column's primary, foreign, nullability and index flags, and gives a weight that separates
 * primary, foreign and plain columns.
 */
package com.intellij.persistence.database.psi;

import com.intellij.javaee.dataSource.DatabaseTableKey;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.psi.PsiElement;

import icons.DatabaseIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbColumnElementImpl extends DbElementImpl implements DbColumnElement {
  private final DbTableElement myParent;
  private final DatabaseColumnInfo myFieldData;
  /**
   * The position given by the creator, returned unchanged by getIndex.
   */
  private final int myIndex;

  public DbColumnElementImpl(final DbTableElement parent, final DatabaseColumnInfo fieldData, int index) {
    myParent = parent;
    myFieldData = fieldData;
    myIndex = index;
  }

  public int getIndex() {
    return myIndex;
  }

  @NotNull
  public DbElementType getType() {
    final DbElementType type = DbElementType.COLUMN;
    if (type == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                   "com/intellij/persistence/database/psi/DbColumnElementImpl", "getType"));
    }
    return type;
  }

  /**
   * Appends to the base documentation: remarks as a line comment, then, inside a pre block, the
   * column itself. After that, on separate lines, come the primary key, each foreign key and each
   * index whose column names include this column's name.
   */
  public StringBuilder getDocumentation() {
    final StringBuilder sb = super.getDocumentation();
    DdlBuilder.Colored colored = createDocBuilder(sb);
    String remarks = getRemarks();
    if (StringUtil.isNotEmpty(remarks)) {
      colored.plain("<br>").plain("-- " + remarks, DefaultLanguageHighlighterColors.LINE_COMMENT);
    }
    sb.append("<br><code><pre>");
    colored.element(this);

    DbTableKey primaryKey = myParent.getPrimaryKey();
    if (primaryKey != null && DatabaseTableKey.containsColumn(getName(), primaryKey.getColumnNames())) {
      colored.newLine();
      colored.key(primaryKey);
    }
    for (DbForeignKey key : myParent.getForeignKeys()) {
      if (DatabaseTableKey.containsColumn(getName(), key.getColumnNames())) {
        colored.newLine();
        colored.foreignKey(key);
      }
    }
    for (DbTableKey key : myParent.getIndices()) {
      if (DatabaseTableKey.containsColumn(getName(), key.getColumnNames())) {
        colored.newLine();
        colored.key(key);
      }
    }

    sb.append("</pre></code><br>");
    return sb;
  }

  public DbTableElement getDbParent() {
    return myParent;
  }

  public String getName() {
    return myFieldData.getName();
  }

  @Nullable
  public Icon getIcon() {
    return getIcon(myFieldData);
  }

  /**
   * Metadata backed by an invalid PSI element gets the plain icon. Otherwise gold marks primary,
   * blue marks foreign, Dot marks not nullable and Index marks membership in an index. A primary,
   * non-foreign, NOT NULL, indexed column gets ColGoldKeyDotIndex.
   */
  public static Icon getIcon(@NotNull final DatabaseColumnInfo columnInfo) {
    if (columnInfo instanceof PsiElement && !((PsiElement)columnInfo).isValid()) {
      return DatabaseIcons.Col;
    }
    final boolean pinned = !columnInfo.isNullable();
    final boolean inIndex = isInIndex(columnInfo);
    final boolean pk = columnInfo.isPrimary();
    final boolean fk = columnInfo.isForeign();

    if (pk && fk) {
      if (pinned) return inIndex ? DatabaseIcons.ColGoldBlueKeyDotIndex : DatabaseIcons.ColGoldBlueKeyDot;
      return inIndex ? DatabaseIcons.ColGoldBlueKeyIndex : DatabaseIcons.ColGoldBlueKey;
    } else if (pk) {
      if (pinned) return inIndex ? DatabaseIcons.ColGoldKeyDotIndex : DatabaseIcons.ColGoldKeyDot;
      return inIndex ? DatabaseIcons.ColGoldKeyIndex : DatabaseIcons.ColGoldKey;
    } else if (fk) {
      if (pinned) return inIndex ? DatabaseIcons.ColBlueKeyDotIndex : DatabaseIcons.ColBlueKeyDot;
      return inIndex ? DatabaseIcons.ColBlueKeyIndex : DatabaseIcons.ColBlueKey;
    }

    if (pinned) return inIndex ? DatabaseIcons.ColDotIndex : DatabaseIcons.ColDot;
    return inIndex ? DatabaseIcons.ColIndex : DatabaseIcons.Col;
  }

  /**
   * Matches by column name against each index of the owning table. Metadata with no table counts
   * as not indexed.
   */
  private static boolean isInIndex(final DatabaseColumnInfo columnInfo) {
    final DatabaseTableLongInfo table = columnInfo.getTable();
    if(table == null) return false;

    for (final DatabaseTableKeyInfo key : table.getIndices()) {
      if (DatabaseTableKey.containsColumn(columnInfo.getName(), key.getColumnNames())) {
        return true;
      }
    }
    return false;
  }

  public DbTableElement getTable() {
    return myParent;
  }

  @NotNull
  public String getSqlType() {
    final String sqlType = myFieldData.getSqlType();
    if (sqlType == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/intellij/persistence/database/psi/DbColumnElementImpl", "getSqlType"));
    }
    return sqlType;
  }

  public int getJdbcType() {
    return myFieldData.getJdbcType();
  }

  public boolean isPrimary() {
    return myFieldData.isPrimary();
  }

  public boolean isForeign() {
    return myFieldData.isForeign();
  }

  public boolean isNullable() {
    return myFieldData.isNullable();
  }

  public boolean isAutoIncrement() {
    return myFieldData.isAutoIncrement();
  }

  public boolean isInsertable() {
    return myFieldData.isInsertable();
  }

  public boolean isUpdatable() {
    return myFieldData.isUpdatable();
  }

  public String getRemarks() {
    return myFieldData.getRemarks();
  }

  public int getLength() {
    return myFieldData.getLength();
  }

  public int getPrecision() {
    return myFieldData.getPrecision();
  }

  public String getDefault() {
    return myFieldData.getDefault();
  }

  public DatabaseColumnInfo getDelegate() {
    return myFieldData;
  }

  /**
   * A primary column gets 10 even when it is also foreign, a foreign-only column gets 20, and any
   * other column gets 30.
   */
  public int getWeight() {
    if (myFieldData.isPrimary()) return 10;
    if (myFieldData.isForeign()) return 20;
    return 30;
  }
}

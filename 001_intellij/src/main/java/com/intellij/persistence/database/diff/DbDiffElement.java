package com.intellij.persistence.database.diff;

import com.intellij.ide.diff.DiffElement;
import com.intellij.ide.diff.DirDiffSettings;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.psi.DbElement;

import java.nio.charset.StandardCharsets;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A database element as one side of a schema comparison. A container (a schema, or a table whose
 * columns are compared) has children; a leaf (a table or a column) is compared by its definition
 * text, which leaves out the schema, so equal tables of two schemas compare equal.
 */
public abstract class DbDiffElement<T extends DbElement> extends DiffElement<T> {
  private final T myElement;
  private DirDiffSettings mySettings;

  protected DbDiffElement(@NotNull T element) {
    myElement = element;
  }

  @Override
  public T getValue() {
    return myElement;
  }

  @Nullable
  public DirDiffSettings getSettings() {
    return mySettings;
  }

  /**
   * The settings of the comparison; children made by this element get them too.
   */
  public void setSettings(@Nullable DirDiffSettings settings) {
    mySettings = settings;
  }

  @NotNull
  @Override
  public String getName() {
    return myElement.getName();
  }

  @NotNull
  @Override
  public String getPath() {
    return getName();
  }

  @Override
  public long getSize() {
    return getDefinition().length();
  }

  @Override
  public long getTimeStamp() {
    return 0;
  }

  @Nullable
  @Override
  public byte[] getContent() {
    return isContainer() ? null : getDefinition().getBytes(StandardCharsets.UTF_8);
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return myElement.getIcon();
  }

  /**
   * The text two leaves are compared by.
   */
  @NotNull
  protected abstract String getDefinition();

  /**
   * Writes what makes the element exist only on this side of the migrated schema. With no dialect
   * the element is on the migrated side and is dropped; with a dialect (the migrated side's) it is
   * created there. Structural statements go to the builder, foreign keys to add to addKeyBuilder
   * and foreign keys to drop to dropKeyBuilder.
   */
  public abstract void generateMigrationStatements(@NotNull DdlBuilder builder,
                                                   @NotNull DdlBuilder addKeyBuilder,
                                                   @NotNull DdlBuilder dropKeyBuilder,
                                                   @Nullable DatabaseDialect dialect);
}

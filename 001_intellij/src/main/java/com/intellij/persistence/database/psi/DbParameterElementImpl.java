/*
 * Represents a routine parameter, or returned value, as a tree element. The parent routine and the
 * parameter info are both fixed at construction. Every DatabaseParameterInfo getter forwards to
 * that info, and the element type is always PARAMETER.
 */
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseParameterInfo;
import com.intellij.persistence.database.ProcedureParameterType;

import icons.DatabaseIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * A parameter (or returned value) of a routine, standing for the parameter info it was loaded with.
 */
public class DbParameterElementImpl extends DbElementImpl implements DatabaseParameterInfo {
  private final DbProcedureElement myParent;
  /**
   * This same object is returned as the delegate, so callers of getDelegate reach exactly what the
   * getters read.
   */
  private final DatabaseParameterInfo myInfo;

  public DbParameterElementImpl(@NotNull DbProcedureElement parent, @NotNull DatabaseParameterInfo info) {
    myParent = parent;
    myInfo = info;
  }

  @Override
  public DatabaseParameterInfo getDelegate() {
    return myInfo;
  }

  @NotNull
  @Override
  public DbElementType getType() {
    return DbElementType.PARAMETER;
  }

  @Override
  public Icon getIcon() {
    // Uses the column icon, the same default icon that DbElementType.PARAMETER carries.
    return DatabaseIcons.Col;
  }

  @Override
  public DbProcedureElement getDbParent() {
    // Returns the routine given at construction, so walking up the tree from a parameter reaches
    // its procedure or function.
    return myParent;
  }

  @Override
  public String getName() {
    return myInfo.getName();
  }

  @NotNull
  @Override
  public ProcedureParameterType getParameterType() {
    return myInfo.getParameterType();
  }

  @Override
  public int getIndex() {
    // The position is forwarded unchanged, so its numbering is whatever the parameter info uses.
    return myInfo.getIndex();
  }

  @NotNull
  @Override
  public String getSqlType() {
    return myInfo.getSqlType();
  }

  @Override
  public int getJdbcType() {
    return myInfo.getJdbcType();
  }

  @Override
  public int getLength() {
    return myInfo.getLength();
  }

  @Override
  public int getPrecision() {
    return myInfo.getPrecision();
  }

  @Override
  public boolean isNullable() {
    return myInfo.isNullable();
  }

  @Override
  public String getDefault() {
    return myInfo.getDefault();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.sql.psi.SqlElement;

import org.jetbrains.annotations.NotNull;

/**
 * A statement of an SQL file.
 */
public class SqlStatementImpl extends ASTWrapperPsiElement implements SqlElement {
  public SqlStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.psi;

import com.intellij.psi.PsiElement;

/**
 * An element of an SQL file's tree, such as a statement.
 */
public interface SqlElement extends PsiElement {
}

package com.intellij.persistence.database.psi;

/**
 * The root of all database elements of a project; its children are the data sources of every
 * manager.
 */
public interface DbProjectElement extends DbElement {
}

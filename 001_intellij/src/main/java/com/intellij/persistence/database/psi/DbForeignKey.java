package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseForeignKeyInfo;

/**
 * A foreign key of a table.
 */
public interface DbForeignKey extends DbTableKey, DatabaseForeignKeyInfo {
}

package com.intellij.persistence.database;

/**
 * Where a framework's configuration keeps one setting of a data source (its URL, user, database
 * name...), as a recognized config provider reads it.
 */
public interface ConfigDataSourcePropertyInfo {
}

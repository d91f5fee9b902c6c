package com.intellij.database.model;

/**
 * The connection settings of a data source as a unit manipulator writes them into a persistence
 * unit's configuration.
 */
public interface RawConnectionConfig {
}

package com.intellij.persistence.database;

/**
 * Recognizes data sources in a framework's configuration files, reading the settings that the
 * property infos of type I describe.
 */
public interface RecognizedDataSourceConfigProvider<I extends ConfigDataSourcePropertyInfo> {
}

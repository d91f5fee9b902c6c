package com.intellij.persistence.liquibase

/**
 * The file name endings a changelog may have; a file with one of them is a changelog when its head
 * names databaseChangeLog.
 */
val SUPPORTED_EXTENSIONS: List<String> = listOf(".xml", ".yaml", ".yml", ".json")

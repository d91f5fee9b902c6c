package com.intellij.persistence.database.config.impl

/**
 * The start of an H2 URL (JDBC or R2DBC).
 */
val h2PrefixRegex: Regex = Regex("""(jdbc|r2dbc):h2:""")

/**
 * The start of an SQLite URL (JDBC or R2DBC).
 */
val sqlitePrefixRegex: Regex = Regex("""(jdbc|r2dbc):sqlite:""")

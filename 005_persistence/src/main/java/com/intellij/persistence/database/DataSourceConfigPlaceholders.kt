package com.intellij.persistence.database

private val placeholderPattern = Regex("""[$#]\{[^}]*}""")

/**
 * Whether the value holds a ${...} or #{...} placeholder that configuration tools fill in later.
 */
fun containsPlaceholders(value: String): Boolean = placeholderPattern.containsMatchIn(value)

package com.intellij.persistence.mongodb.json.psi;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * "text" or 'text'.
 */
public interface MongoDBJsonStringLiteral extends MongoDBJsonLiteral {
  /**
   * The text between the quotes split into plain runs and escape sequences, each with its range in
   * the literal and what it stands for.
   */
  @NotNull
  List<Pair<TextRange, String>> getTextFragments();

  /**
   * The text without quotes, escapes read.
   */
  @NotNull
  String getValue();

  /**
   * Whether the string is the key of a property.
   */
  boolean isPropertyName();
}

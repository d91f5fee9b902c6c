/*
 * Loads the descriptions of the keys that liquibase.properties may set from a text resource, once,
 * and hands them out as a read-only list. getProperties reads the volatile field and, on the first
 * call, runs load, which turns each line that is neither blank nor a comment into a
 * LiquibaseProperty. A missing resource or a read error returns whatever was parsed up to then,
 * possibly nothing, and that list is kept just like a complete one.
 */
package com.intellij.persistence.liquibase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The keys liquibase.properties may set (an application service), read once from
 * liquibase-properties.txt beside this class: one key a line as key|type|default|description,
 * an empty default or description meaning none; blank lines and lines starting with # are skipped.
 */
public class LiquibasePropertiesService {
  @NonNls private static final String RESOURCE = "liquibase-properties.txt";

  private volatile List<LiquibaseProperty> myProperties;

  @NotNull
  public List<LiquibaseProperty> getProperties() {
    List<LiquibaseProperty> properties = myProperties;
    // Two threads may both see null and both parse the resource; no lock is taken, and the later
    // assignment wins.
    if (properties == null) {
      myProperties = properties = Collections.unmodifiableList(load());
    }
    return properties;
  }

  @NotNull
  private static List<LiquibaseProperty> load() {
    final List<LiquibaseProperty> result = new ArrayList<LiquibaseProperty>();
    try (InputStream in = LiquibasePropertiesService.class.getResourceAsStream(RESOURCE)) {
      if (in == null) return result;
      final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        // The limit -1 keeps trailing empty fields, so "key|type||" splits into four parts, and
        // emptyToNull turns the last two into null.
        final String[] parts = line.split("\\|", -1);
        // A line with no "|" or with an empty key is skipped; "changelogFile|string" gives a
        // property whose default and description are null.
        if (parts.length < 2 || parts[0].trim().isEmpty()) continue;
        result.add(new LiquibaseProperty(parts[0].trim(), parts[1].trim(),
                                         parts.length > 2 ? emptyToNull(parts[2]) : null,
                                         parts.length > 3 ? emptyToNull(parts[3]) : null));
      }
    }
    catch (IOException e) {
      return result;
    }
    return result;
  }

  private static String emptyToNull(String s) {
    s = s.trim();
    return s.isEmpty() ? null : s;
  }
}

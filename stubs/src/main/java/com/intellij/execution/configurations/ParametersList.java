// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Command line parameters in order. */
public class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  public void add(String parameter) {
    myParameters.add(parameter);
  }

  public void add(String name, String value) {
    myParameters.add(name);
    myParameters.add(value);
  }

  public void addAll(String... parameters) {
    myParameters.addAll(Arrays.asList(parameters));
  }

  public void addAll(Collection<String> parameters) {
    myParameters.addAll(parameters);
  }

  public void prepend(String parameter) {
    myParameters.add(0, parameter);
  }

  /** Adds the parameters of a string, split at whitespace outside double quotes (the quotes dropped). */
  public void addParametersString(String parameters) {
    if (parameters == null) return;
    myParameters.addAll(parse(parameters));
  }

  @NotNull
  public static List<String> parse(@NotNull String parameters) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false, any = false;
    for (int i = 0; i < parameters.length(); i++) {
      char c = parameters.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
        any = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (any) result.add(current.toString());
        current.setLength(0);
        any = false;
      }
      else {
        current.append(c);
        any = true;
      }
    }
    if (any) result.add(current.toString());
    return result;
  }

  public boolean hasParameter(String parameter) {
    return myParameters.contains(parameter);
  }

  @NotNull
  public List<String> getList() {
    return new ArrayList<>(myParameters);
  }

  @NotNull
  public String[] getArray() {
    return myParameters.toArray(new String[0]);
  }

  @NotNull
  public String getParametersString() {
    // This stub joins the parameters with bare spaces, so a parameter that holds a space splits
    // when the string is parsed again, while the platform's list quotes such parameters.
    return String.join(" ", myParameters);
  }

  @Override
  public String toString() {
    return myParameters.toString();
  }
}

// Stands in for the host platform: written from the plug-in's callers, plain.
package com.siyeh.ig.psiutils;

import com.intellij.codeInsight.options.JavaClassValidator;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptTable;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A user's list of methods: pairs of a class name and a method name pattern (a regular expression),
 * kept in an inspection's settings as one option.
 */
public class MethodMatcher {
  private static final String OPTION_NAME = "METHOD_MATCHER_CONFIG";

  public final List<String> classNames = new ArrayList<>();
  public final List<String> methodNamePatterns = new ArrayList<>();

  /** Done adding the default methods (this matcher has none). */
  @NotNull
  public MethodMatcher finishDefault() {
    return this;
  }

  /** Whether a method of the class (given by its full name) with the name is in the list. */
  public boolean matches(@NotNull String className, @NotNull String methodName) {
    for (int i = 0; i < classNames.size() && i < methodNamePatterns.size(); i++) {
      if (!className.equals(classNames.get(i))) continue;
      try {
        if (Pattern.compile(methodNamePatterns.get(i)).matcher(methodName).matches()) return true;
      }
      catch (PatternSyntaxException ignored) {
      }
    }
    return false;
  }

  /** The options table of the list: a column of classes and one of method name patterns. */
  @NotNull
  public OptTable getTable(@NotNull String label) {
    return OptPane.table(label, OptPane.stringList("classNames", "Class name", new JavaClassValidator()),
                         OptPane.stringList("methodNamePatterns", "Method name pattern"));
  }

  /** Reads the list from the option: class, pattern, class, pattern... separated by commas. */
  public void readSettings(@NotNull Element node) {
    for (Object o : node.getChildren("option")) {
      Element option = (Element)o;
      if (!OPTION_NAME.equals(option.getAttributeValue("name"))) continue;
      classNames.clear();
      methodNamePatterns.clear();
      String value = option.getAttributeValue("value");
      if (value == null || value.isEmpty()) continue;
      String[] parts = value.split(",", -1);
      for (int i = 0; i + 1 < parts.length; i += 2) {
        classNames.add(parts[i]);
        methodNamePatterns.add(parts[i + 1]);
      }
    }
  }

  public void writeSettings(@NotNull Element node) {
    StringBuilder value = new StringBuilder();
    for (int i = 0; i < classNames.size() && i < methodNamePatterns.size(); i++) {
      if (value.length() > 0) value.append(',');
      value.append(classNames.get(i)).append(',').append(methodNamePatterns.get(i));
    }
    node.addContent(new Element("option").setAttribute("name", OPTION_NAME).setAttribute("value", value.toString()));
  }
}
